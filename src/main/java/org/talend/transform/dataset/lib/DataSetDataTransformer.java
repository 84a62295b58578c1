/*
 * Runs a map transform over Avro records or over raw byte lines and turns each output into
 * key/value tuples. For Avro input, transformAvroRecords wraps the record iterator in a lazy
 * TransformIterator. Each record goes through the inherited map runtime, its output lands in a
 * reused result object, and the tuples are queued in a buffer. For byte input, transformBytes
 * strips carriage returns unless the input is binary, then fills a list through the inherited
 * transformRecord. Failures go to a TransformErrorHandler, which may emit replacement tuples, and
 * a reject handler set later is forwarded to it.
 */
package org.talend.transform.dataset.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.generic.GenericRecord;
import org.talend.bigdata.dataflow.serializer.KryoAvroRecordSerializer;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.hadoop.transform.map.AbstractHadoopMapTransformer;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.dataset.lib.err.OutputDatasetRejectHandler;
import org.talend.transform.dataset.lib.err.TransformErrorHandler;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;

import scala.Tuple2;

public class DataSetDataTransformer<K,V> extends AbstractHadoopMapTransformer implements DataSetTransformer<K,V>{

    private static final long serialVersionUID = 1L;

    /**
     * Built from the same runtime configuration passed to the superclass, so it shares that
     * configuration's settings.
     */
    private final TransformErrorHandler<K,V> errorHandler;

    private OutputDatasetRejectHandler<K,V> rejectHandler;

    /**
     * When true, byte payloads are passed through untouched instead of having '\r' bytes removed.
     */
    private final boolean binaryInput;

    protected DataSetDataTransformer( //
            RuntimeExecConfiguration runtimeEngineConfig, //
            String componentId, //
            String version, //
            String mapPath, //
            Map<String, RowDetails> outputRowIdToDetails) {
        // Defaults to text input, so carriage returns are stripped in transformBytes.
        this(runtimeEngineConfig, componentId, version, mapPath, outputRowIdToDetails, false);
    }

    protected DataSetDataTransformer( //
            RuntimeExecConfiguration runtimeEngineConfig, //
            String componentId, //
            String version, //
            String mapPath, //
            Map<String, RowDetails> outputRowIdToDetails, //
            boolean binaryInput) {
        super(runtimeEngineConfig, componentId, version, mapPath, outputRowIdToDetails);
        this.errorHandler = new TransformErrorHandler<>(runtimeEngineConfig);
        this.rejectHandler = null;
        this.binaryInput = binaryInput;
    }

    @Override
    public Iterator<Tuple2<K, V>> transformAvroRecords(Iterator<GenericRecord> records) {
        // Only the first output row's details are used. When it is missing, the output is treated
        // as text and tuples get a null key.
        Map.Entry<String, RowDetails> output = getRowDetailsAt(_outputRowIdToDetails, 0);
        boolean avroOutput = output != null && isAvroOutput(output.getKey());
        String filterKey = output == null ? null : output.getValue()._filterKey;
        return new TransformIterator(records, avroOutput, filterKey);
    }

    /**
     * Iterator for avro records.
     */
    private class TransformIterator implements Iterator<Tuple2<K, V>> {

        private final Iterator<GenericRecord> input;

        private final boolean avroOutput;

        /**
         * The filter key from the row details is stored as K through an unchecked cast, so K is in
         * practice a String for these tuples.
         */
        private final K filterKey;

        /**
         * Holds the tuples produced by one input record, whether normal or error output, until
         * next drains them in arrival order.
         */
        private final Queue<Tuple2<K, V>> buffer;

        /**
         * The writer and the StreamResult around it are reused for every text record. This is why
         * transform clears the buffer before each run.
         */
        private final StringWriter writer;

        private final StreamResult streamResult;

        private final ObjectResult avroResult;

        /**
         * Constructor.
         *
         * @param input The input source.
         * @param avroOutput Whether the avro format is used for output.
         */
        TransformIterator(Iterator<GenericRecord> input, boolean avroOutput, String filterKey) {
            this.buffer = new ArrayDeque<>(4);
            this.writer = new StringWriter(256);
            this.streamResult = new StreamResult(writer);

            this.input = input;
            this.avroOutput = avroOutput;
            this.filterKey = (K) filterKey;
            this.avroResult = avroOutput ? new ObjectResult() : null;
        }

        /**
         * {@inheritDoc}
         *
         * @see Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // Results left over from the previous record are served first, before any new input is
            // pulled.
            if (!buffer.isEmpty()) {
                return true;
            }
            // Input records are consumed until one yields at least one tuple. Records that are
            // filtered out, or whose error handler returns nothing, are skipped without surfacing.
            while (input.hasNext()) {
                GenericRecord record = input.next();
                try {
                    transform(record);
                } catch (Exception e) {
                    // The failing record and its exception go to the error handler. Any tuples it
                    // returns are buffered like normal output, and a null return simply drops the
                    // record.
                    Iterator<Tuple2<K, V>> errorResults = errorHandler.handleError(record, e);
                    if (errorResults != null) {
                        while (errorResults.hasNext()) {
                            buffer.add(errorResults.next());
                        }
                    }
                }
                if (!buffer.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * {@inheritDoc}
         *
         * @see Iterator#next()
         */
        @Override
        public Tuple2<K, V> next() {
            // Calling hasNext pulls and transforms input as needed. Next therefore works even when
            // the caller never called hasNext.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return buffer.poll();
        }

        private void transform(GenericRecord record) throws Exception {

            Source source = new ObjectSource(record);
            Result result;

            if (avroOutput) {
                // The shared result holders are reset before each run, so output from the previous
                // record cannot be read back as this record's output.
                avroResult.setObject(null);
                result = avroResult;
            } else {
                writer.getBuffer().setLength(0);
                result = streamResult;
            }

            getMapTransformRuntime().run(source, result);
            // A null value means the map produced nothing for this record, so it adds no tuples.
            V vResult = extractResult(result, avroOutput);

            if (vResult == null) {
                return;
            }

            addResults(buffer, filterKey, vResult);
        }

    }

    /**
     * Used by the inherited transform flow. Unlike TransformIterator, it keys tuples by the output
     * row id (the map key) rather than by the row's filter key, and it builds a fresh Result per
     * call.
     */
    protected Collection transformRecordToSingleOutput(Collection results, Source source) throws Exception {
        Collection<Tuple2<K, V>> typedResults = results;
        Map.Entry<String, RowDetails> outputRowDetails = getRowDetailsAt(_outputRowIdToDetails, 0);
        Result result = initResult(outputRowDetails);
        getMapTransformRuntime().run(source, result);

        boolean avroOutput = outputRowDetails != null && isAvroOutput(outputRowDetails.getKey());
        V value = extractResult(result, avroOutput);
        // No value means the record was filtered out, so the collection is returned unchanged.
        if (value == null) { // filtered out data
            return results;
        }

        K key = outputRowDetails == null ? null : (K) outputRowDetails.getKey();
        addResults(typedResults, key, value);

        return typedResults;
    }

    /**
     * Multiple outputs get no special handling: only the first output row's details are used, as
     * in the single-output case.
     */
    protected Collection transformRecordToMultipleOutput(Collection results, Source source) throws Exception {
        return transformRecordToSingleOutput(results, source);
    }

    /**
     * A Collection result is flattened into one tuple per item, all with the same key. For
     * example, a list of two GenericRecords under key "main" gives two tuples ("main", r1) and
     * ("main", r2).
     */
    private void addResults(Collection<Tuple2<K, V>> typedResults, K filterKey, V vResult) {
        if (vResult instanceof Collection) {
            for (Object item : (Collection) vResult) {
                typedResults.add(new Tuple2<K, V>(filterKey, (V) item));
            }
        } else {
            typedResults.add(new Tuple2<K, V>(filterKey, vResult));
        }
    }

    private V extractStreamResult(Result result) {
        if (result instanceof StreamResult) {
            StreamResult sr = (StreamResult) result;
            if (sr.getWriter() != null) {
                String strOutput = sr.getWriter().toString();
                // Empty or whitespace-only text counts as filtered output and yields null.
                return strOutput == null || strOutput.isBlank() ? null : (V) strOutput;
            }
            // This branch is only reached when the StreamResult has no writer. Byte output is
            // accepted only from a ByteArrayOutputStream, and an empty array counts as filtered.
            if (sr.getOutputStream() instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream baos = (ByteArrayOutputStream) sr.getOutputStream();
                byte[] byteOutput = baos.toByteArray();
                return byteOutput.length == 0 ? null : (V) byteOutput;
            }
        }
        return null;
    }

    /**
     * The result type follows the first output row: an Avro holder when that row has a schema.
     * Otherwise a text holder is used, whose binary flag comes from the row's _isBinaryType.
     */
    private Result initResult(Map.Entry<String, RowDetails> outputRowDetails) {
        boolean isOutAvro = outputRowDetails == null ? false : isAvroOutput(outputRowDetails.getKey());
        return isOutAvro
            ? initAvroResult()
            : initTextResult(outputRowDetails == null ? false : outputRowDetails.getValue()._isBinaryType);
    }

    /**
     * Any Result that is neither Avro output nor a StreamResult gives null, which callers treat as
     * filtered.
     */
    private V extractResult(Result result, boolean isAvroOutput) {
        if (isAvroOutput) {
            return (V) retrieveAvroResults(result, true);
        }
        if (result instanceof StreamResult) {
            return extractStreamResult(result);
        }
        return null;
    }

    /**
     * A null or empty record list means the output was filtered and gives null. When
     * registerSchema is true, only the first record's schema is registered with the Kryo
     * serializer, so the records are expected to share it.
     */
    protected static Collection<GenericRecord> retrieveAvroResults(Result result, boolean registerSchema) {
        ObjectResult objectResult = (ObjectResult) result;
        List<GenericRecord> records = convertGenericRecords(objectResult.getObject());
        if (records == null || records.isEmpty()) { // filtered out data
            return null;
        }
        if (registerSchema) {
            KryoAvroRecordSerializer.registerSchema(records.get(0).getSchema());
        }

        return records;
    }

    /**
     * This class never treats a record as a payload source.
     */
    protected boolean isPayloadSource(GenericRecord record) {
        return false;
    }

    /**
     * Transforms a byte array and converts it to an output.
     * And returns the list of result of the transform.
     *
     * @param offset the offset
     * @param payload the bytes of the line
     * @return The list of results.
     */
    @Override
    public Iterator<Tuple2<K,V>> transformBytes(long offset, byte[] payload) {
        // The error handler receives the original payload, not the normalized copy.
        byte[] normalized = binaryInput ? payload : stripCarriageReturns(payload);
        Source source = new StreamSource(new ByteArrayInputStream(normalized));
        List<Tuple2<K,V>> results = new ArrayList<>(4);

        try {
            transformRecord(results, source);
        } catch (Exception e) {
            // A null from the error handler becomes an empty iterator, so callers never receive
            // null.
            Iterator<Tuple2<K,V>> errorResults = errorHandler.handleError(offset, payload, e);
            return errorResults != null ? errorResults : Collections.emptyIterator();
        }
        return results.iterator();
    }

    /**
     * A row is treated as Avro only when it is known and its details carry a schema string. An
     * unknown row id therefore means text output.
     */
    private boolean isAvroOutput(String rowId) {
        RowDetails rowDetails = _outputRowIdToDetails.get(rowId);
        return rowDetails != null && rowDetails._schemaString != null;
    }

    /**
     * Sets the reject handler to handle rejected Talend records.
     *
     * @param rejectHandler the avro reject handler.
     */
    public void setRejectHandler(OutputDatasetRejectHandler<K,V> rejectHandler) {
        this.rejectHandler = rejectHandler;
        // Forwarded to the error handler so that failed records can be routed as rejects.
        this.errorHandler.setRejectHandler(rejectHandler);
    }

    /**
     * Uses two passes: the first counts '\r' bytes so the copy can be sized exactly, and the
     * second copies the rest. For example, the bytes of "a\r\nb" (length 4) contain one CR and
     * become "a\nb" (length 3). Input without CR is returned as the same array, with no copy.
     */
    private static byte[] stripCarriageReturns(byte[] data) {
        int crCount = 0;
        for (byte b : data) {
            if (b == '\r') {
                crCount++;
            }
        }
        if (crCount == 0) {
            return data;
        }
        byte[] result = new byte[data.length - crCount];
        int j = 0;
        for (byte b : data) {
            if (b != '\r') {
                result[j++] = b;
            }
        }
        return result;
    }

}
