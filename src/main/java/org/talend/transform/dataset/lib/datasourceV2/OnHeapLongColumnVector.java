package org.talend.transform.dataset.lib.datasourceV2;

import org.apache.spark.sql.types.DataTypes;

/**
 * A read-only LongType column over an array. Spark's OnHeapColumnVector is final, so it cannot be
 * built over an existing array this way.
 */
public class OnHeapLongColumnVector extends ReadOnlyColumnVector {

    private final long[] values;

    public OnHeapLongColumnVector(long[] values, int numRows) {
        super(DataTypes.LongType);
        this.values = values;
    }

    @Override
    public long getLong(int rowId) {
        return values[rowId];
    }
}
