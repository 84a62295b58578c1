// Stand-in for the dataflow library's AbstractHadoopMapTransformer: runs one record through the map runtime.
package org.talend.transform.dataflow.hadoop.transform.map;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.generic.GenericRecord;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.io.ObjectResult;

public abstract class AbstractHadoopMapTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Map<String, RowDetails> _outputRowIdToDetails;

    private final RuntimeExecConfiguration config;

    /** Made on first use in each JVM, since the runtime is not serialized. */
    private transient MapTransformRuntime runtime;

    /** The stand-in runtime runs no map, so the component id, version and map path are not kept. */
    protected AbstractHadoopMapTransformer(RuntimeExecConfiguration config, String componentId, String version,
            String mapPath, Map<String, RowDetails> outputRowIdToDetails) {
        this.config = config;
        this._outputRowIdToDetails = outputRowIdToDetails;
    }

    protected static Map.Entry<String, RowDetails> getRowDetailsAt(Map<String, RowDetails> rows, int index) {
        Iterator<Map.Entry<String, RowDetails>> entries = rows.entrySet().iterator();
        for (int i = 0; i < index && entries.hasNext(); i++) {
            entries.next();
        }
        return entries.hasNext() ? entries.next() : null;
    }

    protected MapTransformRuntime getMapTransformRuntime() {
        if (runtime == null) {
            Map.Entry<String, RowDetails> first = getRowDetailsAt(_outputRowIdToDetails, 0);
            runtime = new MapTransformRuntime(first == null ? null : first.getValue()._schemaString);
        }
        return runtime;
    }

    protected Collection transformRecord(Collection results, Source source) throws Exception {
        return config != null && config.isRequiresMultipleResults()
                ? transformRecordToMultipleOutput(results, source)
                : transformRecordToSingleOutput(results, source);
    }

    protected abstract Collection transformRecordToSingleOutput(Collection results, Source source) throws Exception;

    protected abstract Collection transformRecordToMultipleOutput(Collection results, Source source) throws Exception;

    protected Result initAvroResult() {
        return new ObjectResult();
    }

    protected Result initTextResult(boolean binary) {
        return binary ? new StreamResult(new ByteArrayOutputStream()) : new StreamResult(new StringWriter());
    }

    protected static List<GenericRecord> convertGenericRecords(Object output) {
        List<GenericRecord> records = new ArrayList<>();
        if (output instanceof Collection) {
            for (Object item : (Collection<?>) output) {
                records.add((GenericRecord) item);
            }
        } else if (output != null) {
            records.add((GenericRecord) output);
        }
        return records;
    }
}
