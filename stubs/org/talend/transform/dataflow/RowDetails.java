// Stand-in for the dataflow library's RowDetails: what the builder knows of one output row.
package org.talend.transform.dataflow;

import java.io.Serializable;

public class RowDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum RowType {
        MAIN, REJECT
    }

    public final String _filterKey;

    /** The output row's Avro schema, or null for text or binary output. */
    public final String _schemaString;

    /** The output folder, or null when the row is handed back as a Dataset. */
    public final String _folderPath;

    public final boolean _isBinaryType;

    public final RowType _type;

    /** The element path names the map's output element; the stand-in map runtime has no use for it. */
    public RowDetails(String elementPath, String schemaString, String folderPath, boolean isFileOutput, String rowId,
            RowType type) {
        this._schemaString = schemaString;
        this._folderPath = folderPath;
        this._isBinaryType = false;
        this._filterKey = rowId;
        this._type = type;
    }

    public RowDetails(String elementPath, String folderPath, String rowId, boolean isBinaryType) {
        this._schemaString = null;
        this._folderPath = folderPath;
        this._isBinaryType = isBinaryType;
        this._filterKey = rowId;
        this._type = RowType.MAIN;
    }
}
