/*
 * Turns either a single byte payload with its offset, or a stream of Avro records, into an
 * iterator of key/value tuples.
 */
package org.talend.transform.dataset.lib;

import java.util.Iterator;

import org.apache.avro.generic.GenericRecord;

import scala.Tuple2;

public interface DataSetTransformer<K,V> {
    
    Iterator<Tuple2<K,V>> transformBytes(long offset, byte[] payload);
    
    Iterator<Tuple2<K,V>> transformAvroRecords(Iterator<GenericRecord> records) throws Exception;

}
