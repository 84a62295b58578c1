package org.talend.transform.dataset.lib.err;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import scala.Tuple2;

/**
 * Turns a rejected input into one tuple under the REJECT row's key: an Avro record stays the
 * record, and a byte payload becomes its UTF-8 text.
 */
public class OutputDatasetRejectHandler<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String filterKey;

    public OutputDatasetRejectHandler(String filterKey) {
        this.filterKey = filterKey;
    }

    public Iterator<Tuple2<K, V>> reject(Object rejected) {
        Object value = rejected instanceof byte[] ? new String((byte[]) rejected, StandardCharsets.UTF_8) : rejected;
        return Collections.singletonList(new Tuple2<K, V>((K) filterKey, (V) value)).iterator();
    }
}
