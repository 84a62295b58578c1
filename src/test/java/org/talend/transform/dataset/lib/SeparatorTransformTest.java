/*
 * Tests separator-split input and how transform output is routed. It covers text and Dataset
 * outputs, JSON lines turned into Avro with both a main row and a REJECT row, the three outcomes
 * of a failed record (reject, drop, stop), and the columnar flat-map path fed a hand-built
 * ColumnarBatch.
 */
package org.talend.transform.dataset.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.spark.sql.execution.vectorized.OnHeapColumnVector;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.vectorized.ColumnVector;
import org.apache.spark.sql.vectorized.ColumnarBatch;
import org.apache.spark.storage.StorageLevel;
import org.junit.jupiter.api.Test;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.signature.SignatureType;

import scala.Tuple2;

class SeparatorTransformTest extends SparkTestSupport {

    /**
     * A one-field Avro schema, shared with AvroTransformTest as the output schema for name-only
     * records.
     */
    static final String PERSON = "{\"type\":\"record\",\"name\":\"Person\",\"fields\":[{\"name\":\"name\",\"type\":\"string\"}]}";

    @Test
    void separatorInputToTextFileSkipsLinesAndBlankRecords() throws Exception {
        // With "|" as the separator and one line skipped, "header" is dropped. The expected output
        // also shows the empty and blank records dropped and "two\r" coming out as "two".
        String input = write("in.txt", "header|one|| |two\r|three");
        String out = folder("out");
        SparkFileTransformDataSetBuilder.<String, String>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.SEPARATOR).withSeparator("|").withSkiplines(1))
                .withOutputConfig("out", out, "/root", (String) null)
                .build(spark);
        assertEquals(List.of("one", "two", "three"), lines(out));
    }

    @Test
    void datasetOutputHoldsTheRecords() throws Exception {
        String input = write("in.txt", "a\nb\n");
        assertEquals(List.of("a", "b"), transformToDataset(TdmSparkDatasetConfig.create(input, SignatureType.SEPARATOR)));
    }

    private SparkFileTransformDataSetBuilder<String, Object> jsonLinesToPersons(String mainFolder) throws Exception {
        // The first line is 15 bytes (14 characters plus the newline), so "not a person" starts at
        // offset 15. It cannot be read as a Person, so the transform fails on it.
        String input = write("people.json", "{\"name\":\"ann\"}\nnot a person\n{\"name\":\"bob\"}\n");
        return SparkFileTransformDataSetBuilder.<String, Object>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.SEPARATOR))
                .withOutputConfig("main", mainFolder, null, PERSON);
    }

    static List<String> avroNames(String folder) throws Exception {
        List<String> names = new ArrayList<>();
        for (java.nio.file.Path part : parts(folder)) {
            try (DataFileReader<GenericRecord> reader = new DataFileReader<>(part.toFile(), new GenericDatumReader<>())) {
                reader.forEach(record -> names.add(record.get("name").toString()));
            }
        }
        return names;
    }

    @Test
    void failedRecordsGoToTheRejectRowOrAreDroppedOrStopTheJob() throws Exception {
        String main = folder("main");
        String reject = folder("reject");
        // Adding a REJECT row makes the failed line go to its own folder as its original UTF-8
        // text, while the main folder gets the two valid records.
        jsonLinesToPersons(main).withOutputConfig("reject", reject, null, null, RowDetails.RowType.REJECT)
                .withTransformConfig("map", StorageLevel.MEMORY_ONLY()).build(spark);
        assertEquals(List.of("ann", "bob"), avroNames(main));
        assertEquals(List.of("not a person"), lines(reject));

        // With a null main folder and no reject row, output goes to a Dataset, and the bad line is
        // logged and dropped, so only two tuples remain.
        SparkFileTransformDataSetBuilder<String, Object> noReject = jsonLinesToPersons(null);
        noReject.build(spark);
        List<?> kept = noReject.getOutputDataset().get("main").collectAsList();
        assertEquals("bob", ((GenericRecord) ((Tuple2<?, ?>) kept.get(1))._2()).get("name").toString());
        assertEquals(2, kept.size());

        SparkFileTransformDataSetBuilder<String, Object> dying = jsonLinesToPersons(folder("dying"));
        dying.applyRuntimeConfig(0, true, false, false);
        Exception e = assertThrows(Exception.class, () -> dying.build(spark));
        // The runtime configuration applied above makes the failure stop the build, and the
        // message carries the failing input's offset, 15.
        assertTrue(ExceptionUtils.getStackTrace(e).contains("The transform failed on input 15 and the job stops"));
    }

    @Test
    void columnarBatchGivesOneTuplePerRow() throws Exception {
        // The batch is built with Spark's own writable vectors: offsets 0 and 2, and payloads "a"
        // and "b".
        OnHeapColumnVector offsets = new OnHeapColumnVector(2, DataTypes.LongType);
        OnHeapColumnVector payloads = new OnHeapColumnVector(2, DataTypes.BinaryType);
        offsets.putLong(0, 0);
        offsets.putLong(1, 2);
        payloads.putByteArray(0, "a".getBytes(UTF_8));
        payloads.putByteArray(1, "b".getBytes(UTF_8));
        ColumnarBatch batch = new ColumnarBatch(new ColumnVector[] { offsets, payloads }, 2);
        DataSetDataTransformer<String, String> transformer = new DataSetDataTransformer<>(null, "id", "1", "map",
                Map.of("out", new RowDetails(null, null, "out", false)));
        // The flat-map function gives one tuple per batch row, in row order, keyed by the single
        // output row's name, "out".
        Iterator<Tuple2<String, String>> tuples = new BytesColumnarFlatMapFunction<>(transformer).call(batch);
        assertEquals(new Tuple2<>("out", "a"), tuples.next());
        assertEquals(new Tuple2<>("out", "b"), tuples.next());
        assertTrue(!tuples.hasNext());
        DataSetDataTransformer<String, String> noOutputRow = new DataSetDataTransformer<>(null, "id", "1", "map", Map.of());
        // With no output rows configured, the tuple's key is null but the payload text still comes
        // through.
        assertEquals(new Tuple2<>(null, "a"), noOutputRow.transformBytes(0, "a".getBytes(UTF_8)).next());
    }
}
