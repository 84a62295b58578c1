/*
 * Returns each row's payload straight from the wrapped array, so a caller gets the stored byte[]
 * instance; every other getter throws as set by ReadOnlyColumnVector.
 */
package org.talend.transform.dataset.lib.datasourceV2;

import org.apache.spark.sql.types.DataTypes;

/**
 * A read-only BinaryType column over an array of payloads.
 */
public class OnHeapBinaryColumnVector extends ReadOnlyColumnVector {

    private final byte[][] values;

    public OnHeapBinaryColumnVector(byte[][] values, int numRows) {
        super(DataTypes.BinaryType);
        this.values = values;
    }

    @Override
    public byte[] getBinary(int rowId) {
        return values[rowId];
    }
}
