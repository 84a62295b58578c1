/*
 * Exposes the fixed-length binary records under a Hadoop path as a Spark table that can only be
 * read in batch. newScanBuilder hands out a FixedLengthScan that serves as both the Scan and its
 * Batch. Its planInputPartitions lists the files and cuts each one into byte ranges made of whole
 * records, and its createReaderFactory builds the reader that turns a range into offset and
 * payload rows. Every option is read from the properties map given at construction, not from the
 * options map passed to newScanBuilder.
 */
package org.talend.transform.dataset.lib.datasourceV2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.connector.catalog.SupportsRead;
import org.apache.spark.sql.connector.catalog.TableCapability;
import org.apache.spark.sql.connector.read.Batch;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.connector.read.Scan;
import org.apache.spark.sql.connector.read.ScanBuilder;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

/**
 * The fixed-length records of every file at option "path" (a file, or a folder whose files not
 * starting with _ or . are read), less "footerLength" bytes at the end of each file, cut into
 * partitions on "recordLength" boundaries.
 */
public class FixedLengthTable implements SupportsRead {

    /** A partition holds at most this many bytes, rounded down to whole records. */
    static final long MAX_PARTITION_BYTES = 128L * 1024 * 1024;

    /**
     * Returned unchanged by both schema() and readSchema(), so the table and every scan report the
     * same columns.
     */
    private final StructType schema;

    private final Map<String, String> properties;

    public FixedLengthTable(StructType schema, Map<String, String> properties) {
        this.schema = schema;
        this.properties = properties;
    }

    @Override
    public String name() {
        // A missing path still gives a name, because Java string concatenation turns null into
        // "null".
        return "fixed-length:" + properties.get("path");
    }

    @Override
    public StructType schema() {
        return schema;
    }

    @Override
    public Set<TableCapability> capabilities() {
        // BATCH_READ is the only capability declared, so Spark plans only batch reads against this
        // table.
        return EnumSet.of(TableCapability.BATCH_READ);
    }

    @Override
    public ScanBuilder newScanBuilder(CaseInsensitiveStringMap options) {
        // ScanBuilder has a single method, build(), so this constructor reference makes a new
        // FixedLengthScan on each build call.
        return FixedLengthScan::new;
    }

    private class FixedLengthScan implements Scan, Batch {

        /**
         * This is parsed once, when the scan is made. A missing option makes Integer.parseInt
         * throw NumberFormatException. A value of 0 makes the division in planInputPartitions
         * throw ArithmeticException.
         */
        private final int recordLength = Integer.parseInt(properties.get("recordLength"));

        @Override
        public StructType readSchema() {
            return schema;
        }

        @Override
        public Batch toBatch() {
            return this;
        }

        @Override
        public InputPartition[] planInputPartitions() {
            long footerLength = Long.parseLong(properties.getOrDefault("footerLength", "0"));
            // This is the largest multiple of recordLength that is not above 128 MiB, and it is
            // never less than one record. For recordLength 3: 134217728 / 3 = 44739242, times 3 =
            // 134217726 bytes. If a record is longer than 128 MiB, Math.max keeps one record per
            // chunk.
            long chunk = Math.max(1, MAX_PARTITION_BYTES / recordLength) * recordLength;
            List<InputPartition> partitions = new ArrayList<>();
            try {
                Path path = new Path(properties.get("path"));
                FileSystem fs = path.getFileSystem(SparkSession.active().sparkContext().hadoopConfiguration());
                // For a single file, listStatus returns that file. The filter drops markers such
                // as _SUCCESS and hidden files such as .hidden.
                for (FileStatus file : fs.listStatus(path, p -> !p.getName().startsWith("_") && !p.getName().startsWith("."))) {
                    // The footer is taken off every file on its own. If footerLength is at least
                    // the file length, usable is zero or negative and the file adds no partitions.
                    long usable = file.getLen() - footerLength;
                    // The isFile test skips subfolders. Because start steps by a whole number of
                    // records, each range begins on a record boundary. Example: 16 bytes with a
                    // 4-byte footer and 4-byte records gives one range, (0, 12).
                    for (long start = 0; file.isFile() && start < usable; start += chunk) {
                        partitions.add(new FixedLengthInputPartition(file.getPath().toString(), start,
                                Math.min(chunk, usable - start)));
                    }
                }
            } catch (IOException e) {
                // planInputPartitions cannot declare checked exceptions, so a listing failure is
                // rethrown unchecked.
                throw new UncheckedIOException(e);
            }
            return partitions.toArray(new InputPartition[0]);
        }

        @Override
        public PartitionReaderFactory createReaderFactory() {
            // One factory serves both the row reader and the columnar reader, with the record
            // length and schema fixed at scan time.
            return new FixedLengthReaderFactory(recordLength, FixedLengthColumnarReader.DEFAULT_BATCH_SIZE, schema);
        }
    }
}
