// Stand-in for the big data library's KryoAvroRecordSerializer: keeps the Avro schemas registered for Kryo.
package org.talend.bigdata.dataflow.serializer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;

public final class KryoAvroRecordSerializer {

    private static final Set<Schema> SCHEMAS = ConcurrentHashMap.newKeySet();

    private KryoAvroRecordSerializer() {
    }

    public static void registerSchema(Schema schema) {
        SCHEMAS.add(schema);
    }
}
