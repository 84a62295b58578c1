/*
 * Tests fixed-length reading in three ways: through the builder with a footer, through spark.read
 * on a folder, and by driving the scan, partition and both reader kinds by hand to compare their
 * output. Each row is reduced to an "offset:payload" string, and the strings are sorted, so
 * partition and file order do not affect the assertions.
 */
package org.talend.transform.dataset.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.catalog.SupportsRead;
import org.apache.spark.sql.connector.read.Batch;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;
import org.apache.spark.sql.vectorized.ColumnarBatch;
import org.junit.jupiter.api.Test;
import org.talend.transform.dataset.lib.datasourceV2.FixedLengthDataSource;
import org.talend.transform.signature.SignatureType;

class FixedLengthTest extends SparkTestSupport {

    /**
     * The data source is named by its full class name, so spark.read().format loads it without any
     * registered short name.
     */
    static final String SOURCE = "org.talend.transform.dataset.lib.datasourceV2.FixedLengthDataSource";

    @Test
    void fixedLengthRecordsToBinaryFileLeaveOutTheFooter() throws Exception {
        // The file is 16 bytes. With 4-byte records and a 4-byte footer, 12 bytes are usable,
        // giving three records, and "FOOT" is dropped.
        String input = write("in.bin", "aaaabbbbccccFOOT");
        String out = folder("out");
        SparkFileTransformDataSetBuilder.<String, byte[]>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.FIXED_LENGTH).withMinRecLen(4).withFooterLen(4))
                .withOutputConfig("out", out, null, true).build(spark);
        // The binary output concatenates the payloads with no separators, so all part files joined
        // equal the usable bytes exactly.
        assertArrayEquals("aaaabbbbcccc".getBytes(UTF_8), partBytes(out));
        assertEquals(List.of("aaaa", "bbbb", "cccc"), transformToDataset(
                TdmSparkDatasetConfig.create(input, SignatureType.FIXED_LENGTH).withMinRecLen(4).withFooterLen(4)));
    }

    private static List<String> offsetsAndPayloads(List<Object[]> rows) {
        // Column 0 is the offset and column 1 is the payload, decoded as UTF-8. Sorting makes the
        // result independent of row order.
        return rows.stream().map(row -> row[0] + ":" + new String((byte[]) row[1], UTF_8)).sorted().collect(Collectors.toList());
    }

    @Test
    void dataSourceReadsEveryRecordOfAFolderCountingOffsetsPerFile() throws Exception {
        // The 8-byte file holds two whole 3-byte records and 2 leftover bytes. The expected rows
        // show that "cc" does not become a row.
        write("in/a.bin", "aaabbbcc");
        write("in/b.bin", "ddd");
        // These names start with _ and ., so the partition planner's filter skips them and "eee"
        // and "fff" never appear.
        write("in/_SUCCESS", "eee");
        write("in/.hidden", "fff");
        List<Object[]> rows = new ArrayList<>();
        spark.read().format(SOURCE).option("path", folder("in")).option("recordLength", "3").load().collectAsList()
                .forEach(row -> rows.add(new Object[] { row.getLong(0), row.get(1) }));
        // The offset restarts at 0 in b.bin, so offsets are counted within each file, not across
        // the folder.
        assertEquals(List.of("0:aaa", "0:ddd", "3:bbb"), offsetsAndPayloads(rows));
    }

    @Test
    void rowReaderGivesWhatTheColumnarReaderGives() throws Exception {
        Map<String, String> options = Map.of("path", write("in.bin", "aaabbbcccdd"), "recordLength", "3");
        FixedLengthDataSource source = new FixedLengthDataSource();
        CaseInsensitiveStringMap map = new CaseInsensitiveStringMap(options);
        // This follows the same steps as spark.read but by hand: infer the schema, get the table,
        // then build the scan and turn it into a batch.
        Batch batch = ((SupportsRead) source.getTable(source.inferSchema(map), null, options)).newScanBuilder(map).build().toBatch();
        // 11 bytes is far below MAX_PARTITION_BYTES, so the file is planned as a single partition.
        InputPartition partition = batch.planInputPartitions()[0];
        PartitionReaderFactory factory = batch.createReaderFactory();
        List<Object[]> rows = new ArrayList<>();
        try (PartitionReader<InternalRow> reader = factory.createReader(partition)) {
            while (reader.next()) {
                InternalRow row = reader.get();
                rows.add(new Object[] { row.getLong(0), row.getBinary(1) });
            }
        }
        List<Object[]> columns = new ArrayList<>();
        // The same factory and partition are read again by the columnar reader, and each batch is
        // unpacked row by row.
        try (PartitionReader<ColumnarBatch> reader = factory.createColumnarReader(partition)) {
            while (reader.next()) {
                ColumnarBatch columnar = reader.get();
                for (int i = 0; i < columnar.numRows(); i++) {
                    columns.add(new Object[] { columnar.column(0).getLong(i), columnar.column(1).getBinary(i) });
                }
            }
        }
        // The trailing 2 bytes "dd" do not form a full record and give no row.
        assertEquals(List.of("0:aaa", "3:bbb", "6:ccc"), offsetsAndPayloads(rows));
        assertEquals(offsetsAndPayloads(rows), offsetsAndPayloads(columns));
    }
}
