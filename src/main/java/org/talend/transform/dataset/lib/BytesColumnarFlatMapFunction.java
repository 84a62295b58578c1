/*
 * Runs the transformer over each row of a two-column batch and flattens all results into one
 * iterator. Column 0 holds a long offset and column 1 holds the row's bytes. Both columns are cast
 * to OnHeapColumnVector, so a batch backed by other vector types fails with ClassCastException.
 * Every result of the whole batch is collected in memory before the iterator is returned.
 */
package org.talend.transform.dataset.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.execution.vectorized.OnHeapColumnVector;
import org.apache.spark.sql.vectorized.ColumnarBatch;

import scala.Tuple2;

public final class BytesColumnarFlatMapFunction<K, V> implements FlatMapFunction<ColumnarBatch, Tuple2<K, V>> {

    private static final long serialVersionUID = 1L;

    private final DataSetTransformer<K, V> transformer;

    public BytesColumnarFlatMapFunction(DataSetTransformer<K, V> transformer) {
        this.transformer = transformer;
    }

    @Override
    public Iterator<Tuple2<K, V>> call(ColumnarBatch batch) throws Exception {
        List<Tuple2<K, V>> output = new ArrayList<>();

        int numRows = batch.numRows();

        OnHeapColumnVector offsetCol = (OnHeapColumnVector) batch.column(0);
        OnHeapColumnVector payloadCol = (OnHeapColumnVector) batch.column(1);
        
        for (int i = 0; i < numRows; i++) {
            long offset = offsetCol.getLong(i);
            byte[] payload = payloadCol.getBinary(i);
            // The offset is passed along so that the error handling in transformBytes can report
            // which input row failed.
            Iterator<Tuple2<K, V>> transformed = transformer.transformBytes(offset, payload);
            while (transformed.hasNext()) {
                output.add(transformed.next());
            }
        }
        return output.iterator();
    }
}
