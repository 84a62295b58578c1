/*
 * Tests the record split types other than separator and fixed length: FIELDS by regex signature,
 * VARIABLE_BLOCKED with descriptor words, and START_WITH and START_END by literal or regex tags.
 * It also checks the errors that reads raise on bad input. Byte inputs use ISO-8859-1 so that each
 * character is one byte and every length and offset counts bytes.
 */
package org.talend.transform.dataset.lib;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.talend.transform.signature.SignatureType;

class RecordFormatsTest extends SparkTestSupport {

    @Test
    void fieldsRecordsToBinaryFileLeaveOutTheFooter() throws Exception {
        // The 19-byte input minus the 6-byte "FOOTER" leaves 13 bytes. The signature cuts these
        // into "AB12", "CD345" and "EF67", each made of two capital letters and a run of digits.
        String input = write("in.bin", "AB12CD345EF67FOOTER");
        String out = folder("out");
        SparkFileTransformDataSetBuilder.<String, byte[]>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.FIELDS)
                        .withSignature("[A-Z]{2}[0-9]+").withFooterLen(6))
                .withOutputConfig("out", out, null, true).build(spark);
        assertArrayEquals("AB12CD345EF67".getBytes(ISO_8859_1), partBytes(out));
        // The marker file is written only after the output job finishes, so its presence shows the
        // write completed.
        assertTrue(Files.exists(Path.of(out, "_SUCCESS")));
        assertEquals(List.of("AB12", "CD345", "EF67"), transformToDataset(TdmSparkDatasetConfig
                .create(input, SignatureType.FIELDS).withSignature("[A-Z]{2}[0-9]+").withFooterLen(6)));
    }

    /** A block or record descriptor word: the length counting the word, big-endian, then two zero bytes. */
    private static void descriptor(ByteArrayOutputStream out, int length) {
        // write keeps only the low 8 bits of its argument, so these two bytes hold a 16-bit
        // length, high byte first.
        out.write(length >> 8);
        out.write(length);
        out.write(0);
        out.write(0);
    }

    private static void block(ByteArrayOutputStream out, String... records) {
        // The block length counts its own 4-byte word, a 4-byte word per record, and the record
        // bytes. For "a", "bb", "ccc" that is 4 + 12 + 6 = 22, and the record words hold 5, 6 and
        // 7.
        descriptor(out, 4 + 4 * records.length + String.join("", records).length());
        for (String record : records) {
            descriptor(out, 4 + record.length());
            out.writeBytes(record.getBytes(ISO_8859_1));
        }
    }

    @Test
    void variableBlockedRecordsLoseTheirDescriptorWords() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        block(data, "a", "bb", "ccc");
        // Block two is 4 + 8 + 5 = 17 bytes. The expected list shows the records of both blocks in
        // order, with no descriptor bytes left in them.
        block(data, "dddd", "e");
        String input = write("in.vb", data.toByteArray());
        assertEquals(List.of("a", "bb", "ccc", "dddd", "e"),
                transformToDataset(TdmSparkDatasetConfig.create(input, SignatureType.VARIABLE_BLOCKED)));
    }

    @Test
    void startWithLiteralTagToTextFile() throws Exception {
        // "junk" comes before the first tag and is not output. The empty record between two ";R;"
        // tags is 3 bytes, under the minimum of 4, and the expected ";R;;R;two" shows it is joined
        // to the next record.
        String input = write("in.txt", "junk;R;one;R;;R;two");
        String out = folder("out");
        SparkFileTransformDataSetBuilder.<String, String>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.START_WITH).withStartTag(";R;", false)
                        .withMinRecLen(4))
                .withOutputConfig("out", out, null, (String) null).build(spark);
        assertEquals(List.of(";R;one", ";R;;R;two"), lines(out));
    }

    @Test
    void startEndAndRegexStartTags() throws Exception {
        // Text outside a start/end pair, such as "x", "yy" and "z", is left out. The final "<r>3"
        // has no end tag and gives no record.
        String input = write("in.txt", "x<r>1</r>yy<r>2</r>z<r>3");
        assertEquals(List.of("<r>1</r>", "<r>2</r>"), transformToDataset(TdmSparkDatasetConfig
                .create(input, SignatureType.START_END).withStartTag("<r>", false).withEndTag("</r>", false)));
        String regex = write("regex.txt", "xR1:aR22:bR:c");
        // "R:" has no digit, so it does not match the start regex and stays inside "R22:bR:c".
        assertEquals(List.of("R1:a", "R22:bR:c"), transformToDataset(TdmSparkDatasetConfig
                .create(regex, SignatureType.START_WITH).withStartTag("R[0-9]+:", true)));
        // With the tag length capped at 3, "R1:" still matches but the 4-byte "R22:" does not, so
        // the whole input from "R1:" on is one record.
        assertEquals(List.of("R1:aR22:bR:c"), transformToDataset(TdmSparkDatasetConfig
                .create(regex, SignatureType.START_WITH).withStartTag("R[0-9]+:", true).withMaxTagLen(3)));
    }

    private String readFailure(TdmSparkDatasetConfig config) {
        // The failure surfaces only when collectAsList runs the read, usually wrapped by Spark.
        // The full stack trace is searched so that the IOException is found among the causes.
        Exception e = assertThrows(Exception.class, () -> config.getBytesDataset(spark).collectAsList());
        return ExceptionUtils.getStackTrace(e);
    }

    @Test
    void readsFailOnBadRecordsAndUnknownSplitTypes() throws IOException {
        // Two 4-byte matches cover offsets 0 to 7, and the leftover "xx" at offset 8 matches
        // nothing.
        String input = write("in.txt", "AB12CD34xx");
        assertTrue(readFailure(TdmSparkDatasetConfig.create(input, SignatureType.FIELDS).withSignature("[A-Z]{2}[0-9]{2}"))
                .contains("IOException: No record matches the signature at offset 8"));
        // The record that starts at the "CD" tag, at offset 4, is "CD34xx", which is 6 bytes and
        // over the maximum of 3.
        assertTrue(readFailure(TdmSparkDatasetConfig.create(input, SignatureType.START_WITH).withStartTag("CD", false)
                .withMaxRecLen(3)).contains("IOException: Record at offset 4 is longer than 3 bytes"));
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        block(blocks, "a");
        block(blocks, "bb", "cc");
        String vb = write("in.vb", blocks.toByteArray());
        // Block one ("a") takes 4 + 4 + 1 = 9 bytes, so block two starts at offset 9. It is 4 + 8
        // + 4 = 16 bytes, more than the maximum of 12.
        assertTrue(readFailure(TdmSparkDatasetConfig.create(vb, SignatureType.VARIABLE_BLOCKED).withMaxBlkSize(12))
                .contains("IOException: Invalid block of 16 bytes at offset 9"));
        // A null split type fails as soon as getBytesDataset is called, as a plain IOException,
        // before any Spark action runs.
        IOException e = assertThrows(IOException.class, () -> TdmSparkDatasetConfig.create(input, null).getBytesDataset(spark));
        assertEquals("Invalid type of record split null", e.getMessage());
    }
}
