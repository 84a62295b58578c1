/*
 * Builds Spark encoders for the key/value tuples produced by the transformers. Both sides of each
 * tuple are encoded as opaque binary objects rather than as typed Spark columns. Java
 * serialization and Kryo variants are offered. In the Kryo variants the real element types are
 * hidden behind Object.class, so values of any runtime type can be stored.
 */
package org.talend.transform.dataset.lib;

import org.apache.avro.generic.GenericRecord;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;

import scala.Tuple2;

public final class EncodersHelper {

    private EncodersHelper() {
    }

    public static <K, V> Encoder<Tuple2<K, V>> tupleEncoder() {
        // A single Java-serialization encoder over Object serves both key and value, so each must
        // be Serializable at runtime.
        Encoder<Object> encoder = Encoders.javaSerialization(Object.class);
        return (Encoder<Tuple2<K, V>>) (Encoder<?>) Encoders.tuple(encoder, encoder);
    }

    public static <V> Encoder<Tuple2<GenericRecord, V>> kryoTupleEncoder() {
        Encoder<GenericRecord> keyEncoder = Encoders.kryo(GenericRecord.class);
        // Kryo over Object.class means the value's concrete class is not fixed by the encoder.
        Encoder<V> valEncoder = Encoders.kryo((Class<V>) Object.class);
        return Encoders.tuple(keyEncoder, valEncoder);
    }

    public static <V> Encoder<Tuple2<String, GenericRecord>> avroKryoTupleEncoder() {
        // The key is declared as String but encoded with Kryo as a plain Object, so its runtime
        // type is not checked.
        Encoder<String> keyEncoder = Encoders.kryo((Class<String>) (Class<?>) Object.class);
        // So is the value, so that a REJECT row's text can stand beside the MAIN row's records.
        Encoder<GenericRecord> valEncoder = Encoders.kryo((Class<GenericRecord>) (Class<?>) Object.class);
        return Encoders.tuple(keyEncoder, valEncoder);
    }

}
