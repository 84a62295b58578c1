/*
 * Base class for column vectors that wrap a plain Java array. It reports no nulls for any row, and
 * every typed getter throws UnsupportedOperationException. A subclass therefore overrides just the
 * one getter for its own type, such as getLong or getBinary. The base class holds nothing beyond
 * the type, so close has nothing to release.
 */
package org.talend.transform.dataset.lib.datasourceV2;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.vectorized.ColumnVector;
import org.apache.spark.sql.vectorized.ColumnarArray;
import org.apache.spark.sql.vectorized.ColumnarMap;
import org.apache.spark.unsafe.types.UTF8String;

/**
 * A column with no nulls over an array that it only reads. A subclass serves its own type's
 * getter; every other getter is unsupported.
 */
abstract class ReadOnlyColumnVector extends ColumnVector {

    protected ReadOnlyColumnVector(DataType type) {
        super(type);
    }

    @Override
    public void close() {
    }

    /**
     * This agrees with numNulls returning 0 and isNullAt returning false, so consumers can read
     * every row without null checks.
     */
    @Override
    public boolean hasNull() {
        return false;
    }

    @Override
    public int numNulls() {
        return 0;
    }

    @Override
    public boolean isNullAt(int rowId) {
        return false;
    }

    private UnsupportedOperationException unsupported() {
        // The message names the concrete class and the type it serves. For example, getInt on a
        // long column gives "OnHeapLongColumnVector holds bigint".
        return new UnsupportedOperationException(getClass().getSimpleName() + " holds " + type.simpleString());
    }

    @Override
    public boolean getBoolean(int rowId) {
        throw unsupported();
    }

    @Override
    public byte getByte(int rowId) {
        throw unsupported();
    }

    @Override
    public short getShort(int rowId) {
        throw unsupported();
    }

    @Override
    public int getInt(int rowId) {
        throw unsupported();
    }

    @Override
    public long getLong(int rowId) {
        throw unsupported();
    }

    @Override
    public float getFloat(int rowId) {
        throw unsupported();
    }

    @Override
    public double getDouble(int rowId) {
        throw unsupported();
    }

    @Override
    public ColumnarArray getArray(int rowId) {
        throw unsupported();
    }

    @Override
    public ColumnarMap getMap(int ordinal) {
        throw unsupported();
    }

    @Override
    public Decimal getDecimal(int rowId, int precision, int scale) {
        throw unsupported();
    }

    @Override
    public UTF8String getUTF8String(int rowId) {
        throw unsupported();
    }

    @Override
    public byte[] getBinary(int rowId) {
        throw unsupported();
    }

    /**
     * Child access also throws, so these vectors can only back flat columns, not struct, array or
     * map columns.
     */
    @Override
    public ColumnVector getChild(int ordinal) {
        throw unsupported();
    }
}
