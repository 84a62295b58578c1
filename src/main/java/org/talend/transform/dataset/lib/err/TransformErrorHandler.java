package org.talend.transform.dataset.lib.err;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import org.apache.avro.generic.GenericRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.dataset.lib.Messages;

import scala.Tuple2;

/**
 * Decides what becomes of an input that the transform failed on. With dieOnError the failure is
 * thrown, which stops the job; else the input goes to the reject handler when there is one, and is
 * logged and dropped when there is none.
 */
public class TransformErrorHandler<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(TransformErrorHandler.class);

    private final boolean dieOnError;

    private OutputDatasetRejectHandler<K, V> rejectHandler;

    /** A null configuration, as before any applyRuntimeConfig call, does not die on error. */
    public TransformErrorHandler(RuntimeExecConfiguration runtimeEngineConfig) {
        this.dieOnError = runtimeEngineConfig != null && runtimeEngineConfig.isDieOnError();
    }

    public void setRejectHandler(OutputDatasetRejectHandler<K, V> rejectHandler) {
        this.rejectHandler = rejectHandler;
    }

    public Iterator<Tuple2<K, V>> handleError(GenericRecord record, Exception e) {
        return handle(record, record, e);
    }

    public Iterator<Tuple2<K, V>> handleError(long offset, byte[] payload, Exception e) {
        return handle(offset, payload, e);
    }

    private Iterator<Tuple2<K, V>> handle(Object where, Object rejected, Exception e) {
        if (dieOnError) {
            throw new RuntimeException(Messages.getMessage("TransformErrorHandler.dieOnError", where, e.getMessage()), e);
        }
        if (rejectHandler != null) {
            return rejectHandler.reject(rejected);
        }
        LOG.warn(Messages.getMessage("TransformErrorHandler.dropped", where, e.getMessage()), e);
        return Collections.emptyIterator();
    }
}
