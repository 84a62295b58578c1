/*
 * Reads one partition's byte range of a file as fixed-length records, one InternalRow of (offset,
 * payload) per record. next refills a bulk buffer with up to batchSize records once the previous
 * batch is used up. get hands out the next buffered record and advances the index, so each get
 * must follow a next that returned true. Reported offsets are absolute positions in the file.
 */
package org.talend.transform.dataset.lib.datasourceV2;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkEnv;
import org.apache.spark.deploy.SparkHadoopUtil;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow;
import org.apache.spark.sql.connector.read.PartitionReader;

/**
 * Partition reader for fixed-length binary records.
 * <p>
 * Directly implements {@link PartitionReader} and reads records in bulk,
 * returning them one at a time through a reused row.
 * </p>
 */
public class FixedLengthPartitionReader implements PartitionReader<InternalRow> {
    static final int DEFAULT_BATCH_SIZE = 4096;

    private final String path;
    private final long startOffset;
    private final long length;
    private final int recordLength;
    private final int batchSize;

    // Internal state: bulk-read buffer
    private FSDataInputStream fsDataInputStream;
    /**
     * Bytes consumed relative to startOffset; it moves forward by a whole batch at refill time,
     * not per record.
     */
    private long currentPosition;
    private byte[] bulkBuffer;
    private int recordsInBuffer;
    private int currentRecordIndex;

    // Reusable output row
    private final GenericInternalRow reusableRow;

    public FixedLengthPartitionReader(String path, long startOffset, long length,
            int recordLength) throws IOException {
        this(path, startOffset, length, recordLength, DEFAULT_BATCH_SIZE);
    }

    public FixedLengthPartitionReader(String path, long startOffset, long length,
            int recordLength, int batchSize) throws IOException {
        this.path = path;
        this.startOffset = startOffset;
        this.length = length;
        this.recordLength = recordLength;
        this.batchSize = batchSize;
        this.reusableRow = new GenericInternalRow(2);

        initialize();
    }

    private void initialize() throws IOException {
        Path filePath = new Path(path);
        Configuration conf = SparkHadoopUtil.get().newConfiguration(SparkEnv.get().conf());
        FileSystem fs = filePath.getFileSystem(conf);
        this.fsDataInputStream = fs.open(filePath);
        this.fsDataInputStream.seek(this.startOffset);
        // Sized for one full batch, for example 4096 records of 100 bytes = 409600 bytes.
        this.bulkBuffer = new byte[batchSize * recordLength];
        this.currentPosition = 0;
        this.recordsInBuffer = 0;
        this.currentRecordIndex = 0;
    }

    @Override
    public boolean next() throws IOException {
        // Records are still buffered, so no read is needed yet.
        if (currentRecordIndex < recordsInBuffer) {
            return true;
        }

        if (currentPosition >= length) {
            return false;
        }

        long remaining = length - currentPosition;
        // Only whole records are requested: with length 1050, recordLength 100 and nothing read
        // yet, 10 records are read and the trailing 50 bytes are never touched.
        int maxRecords = (int) Math.min(batchSize, remaining / recordLength);
        if (maxRecords <= 0) {
            return false;
        }

        int bytesToRead = maxRecords * recordLength;
        int totalRead = 0;
        // A single read may return fewer bytes than asked for, so it loops until the batch is full
        // or the stream ends.
        while (totalRead < bytesToRead) {
            int n = fsDataInputStream.read(bulkBuffer, totalRead, bytesToRead - totalRead);
            if (n == -1) break;
            totalRead += n;
        }

        // A short read keeps only whole records: 250 bytes with recordLength 100 gives 2 records.
        // An exception is raised only when some bytes came back but less than one full record.
        recordsInBuffer = totalRead / recordLength;
        if (recordsInBuffer == 0) {
            if (totalRead > 0) {
                throw new IOException("Incomplete record at end of partition (read " + totalRead
                        + " bytes, recordLength=" + recordLength + ")");
            }
            return false;
        }

        currentRecordIndex = 0;
        // Advances to the end of the batch right away, so get works backwards from this position
        // to find each record's offset.
        currentPosition += (long) recordsInBuffer * recordLength;
        return true;
    }

    @Override
    public InternalRow get() {
        int offset = currentRecordIndex * recordLength;
        byte[] payload = new byte[recordLength];
        System.arraycopy(bulkBuffer, offset, payload, 0, recordLength);
        // Example: startOffset 1000, recordLength 100, 3 records buffered, currentPosition 300.
        // Index 0 gives 1000+300-3*100 = 1000, and index 2 gives 1000+300-1*100 = 1200.
        long recordOffset = startOffset + currentPosition
                - (long)(recordsInBuffer - currentRecordIndex) * recordLength;
        reusableRow.setLong(0, recordOffset);
        // The payload is a fresh array because bulkBuffer is overwritten on the next refill, while
        // the row object is reused, so a caller that keeps rows must copy them.
        reusableRow.update(1, payload);
        currentRecordIndex++;
        return reusableRow;
    }

    @Override
    public void close() throws IOException {
        if (fsDataInputStream != null) {
            fsDataInputStream.close();
            fsDataInputStream = null;
        }
    }
}
