/*
 * Adapts a DataSetDataTransformer to Spark's mapPartitions on a dataset of GenericRecord. Each
 * partition's record iterator is handed over whole. The returned tuples are produced lazily as
 * Spark consumes them.
 */
package org.talend.transform.dataset.lib;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.avro.generic.GenericRecord;
import org.apache.spark.api.java.function.MapPartitionsFunction;

import scala.Tuple2;

public final class GenericAvroDatasetMapPartitionsFunction<K, V>
        implements MapPartitionsFunction<GenericRecord,Tuple2<K, V>>, Serializable {

    private static final long serialVersionUID = 1L;

    protected final DataSetDataTransformer<K,V> transformer;

    public GenericAvroDatasetMapPartitionsFunction(DataSetDataTransformer<K,V> transformer) {
        this.transformer = transformer;
    }

    @Override
    public Iterator<Tuple2<K,V>> call(Iterator<GenericRecord> records) throws Exception {
        // The transformer's iterator pulls records only on demand, so the partition is never
        // materialized at once.
        return transformer.transformAvroRecords(records);
    }

}
