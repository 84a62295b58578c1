package org.talend.transform.dataset.lib.datasourceV2;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnVector;
import org.apache.spark.sql.vectorized.ColumnarBatch;

/**
 * Columnar partition reader for fixed-length records.
 * <p>
 * This reader directly implements {@link PartitionReader} to provide batch-oriented
 * reading of fixed-length binary records in columnar format.
 * It reads a partition of data from binary files, where records are stored
 * in fixed-size blocks without delimiters. Each batch contains multiple records
 * and their corresponding offsets.
 * </p>
 * <p>
 * Schema:
 * <ul>
 *   <li>offset (LongType): Byte offset of the record in the file</li>
 *   <li>payload (BinaryType): Raw bytes of the record</li>
 * </ul>
 * </p>
 */
public class FixedLengthColumnarReader implements PartitionReader<ColumnarBatch> {
    // Default batch size (records per batch)
    static final int DEFAULT_BATCH_SIZE = 4096;

    private final String path;
    private final long startOffset;   // Byte offset in the file where the partition starts
    /**
     * Number of bytes this partition covers, counted from startOffset.
     */
    private final long length;
    private final int recordLength;
    private final int batchSize;
    private final StructType schema;
    private FSDataInputStream fsDataInputStream;
    /**
     * Counted from startOffset, not from the start of the file. It moves forward only by whole
     * records.
     */
    private long currentPosition;

    // Bulk-read buffer
    private byte[] bulkBuffer;

    // Current batch
    private ColumnarBatch currentBatch;

    // Hadoop configuration for remote file systems (S3, HDFS, etc.)
    private final Configuration hadoopConf;

    /**
     * Create a columnar partition reader for fixed-length records.
     *
     * @param path Path to the data file
     * @param startOffset Byte offset in the file where the partition starts
     * @param length Length of the partition to read
     * @param recordLength Fixed length of each record in bytes
     * @param schema Output schema
     * @throws IOException if an I/O error occurs
     */
    public FixedLengthColumnarReader(String path, long startOffset, long length, int recordLength,
            StructType schema) throws IOException {
        this(path, startOffset, length, recordLength, DEFAULT_BATCH_SIZE, schema, new Configuration());
    }

    /**
     * Create a columnar partition reader for fixed-length records with custom batch size.
     *
     * @param path Path to the data file
     * @param startOffset Byte offset in the file where the partition starts
     * @param length Length of the partition to read
     * @param recordLength Fixed length of each record in bytes
     * @param batchSize Number of records per batch
     * @param schema Output schema
     * @throws IOException if an I/O error occurs
     */
    public FixedLengthColumnarReader(String path, long startOffset, long length, int recordLength,
            int batchSize, StructType schema) throws IOException {
        this(path, startOffset, length, recordLength, batchSize, schema, new Configuration());
    }

    /**
     * Create a columnar partition reader with explicit Hadoop configuration.
     *
     * @param path Path to the data file
     * @param startOffset Byte offset in the file where the partition starts
     * @param length Length of the partition to read
     * @param recordLength Fixed length of each record in bytes
     * @param batchSize Number of records per batch
     * @param schema Output schema
     * @param hadoopConf Hadoop configuration; a new one is used when null
     * @throws IOException if an I/O error occurs
     */
    public FixedLengthColumnarReader(String path, long startOffset, long length, int recordLength,
            int batchSize, StructType schema, Configuration hadoopConf) throws IOException {
        this.path = path;
        this.startOffset = startOffset;
        this.length = length;
        this.recordLength = recordLength;
        this.batchSize = batchSize;
        this.schema = schema;
        this.hadoopConf = (hadoopConf != null) ? hadoopConf : new Configuration();

        initialize();
    }

    private void initialize() throws IOException {
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(hadoopConf);
        this.fsDataInputStream = fs.open(filePath);
        try {
            this.fsDataInputStream.seek(this.startOffset);
        } catch (IOException e) {
            this.fsDataInputStream.close();
            throw e;
        }
        // batchSize * recordLength is int arithmetic and must fit in an int. For example, 4096
        // records of 1,000 bytes need a 4,096,000-byte buffer.
        this.bulkBuffer = new byte[batchSize * recordLength];
        this.currentPosition = 0;
    }

    @Override
    public boolean next() throws IOException {
        // Free the previous batch before reading the next one
        if (currentBatch != null) {
            currentBatch.close();
            currentBatch = null;
        }

        if (currentPosition >= length) {
            return false;
        }

        long remaining = length - currentPosition;
        // recordLength must be greater than zero. Trailing bytes shorter than one record are never
        // read: with length 1000 and recordLength 300, three records are returned, and the next
        // call finds maxRecords 0 and returns false.
        int maxRecords = (int) Math.min(batchSize, remaining / recordLength);
        if (maxRecords <= 0) {
            return false;
        }

        int bytesToRead = maxRecords * recordLength;
        int totalRead = 0;
        // read() may return fewer bytes than asked for, so the loop keeps reading until the batch
        // is full or end of file is reached.
        while (totalRead < bytesToRead) {
            int n = fsDataInputStream.read(bulkBuffer, totalRead, bytesToRead - totalRead);
            if (n == -1) break;
            totalRead += n;
        }

        int recordsRead = totalRead / recordLength;
        // An error is raised only when not even one whole record was read. Otherwise only the
        // whole records are kept.
        if (recordsRead == 0) {
            if (totalRead > 0) {
                throw new IOException("Incomplete record at end of partition (read " + totalRead
                        + " bytes, recordLength=" + recordLength + ")");
            }
            return false;
        }

        // Build columnar vectors: offsets (long) and payloads (byte[])
        long baseOffset = startOffset + currentPosition;
        long[] offsets = new long[recordsRead];
        byte[][] payloads = new byte[recordsRead][];
        for (int i = 0; i < recordsRead; i++) {
            // With startOffset 1000 and recordLength 100, the first batch has offsets 1000, 1100,
            // 1200 and so on.
            offsets[i] = baseOffset + (long) i * recordLength;
            // Each payload gets its own array because bulkBuffer is overwritten on the next call.
            byte[] payload = new byte[recordLength];
            System.arraycopy(bulkBuffer, i * recordLength, payload, 0, recordLength);
            payloads[i] = payload;
        }

        ColumnVector offsetVector = new OnHeapLongColumnVector(offsets, recordsRead);
        ColumnVector payloadVector = new OnHeapBinaryColumnVector(payloads, recordsRead);

        // Vector order must match the schema: offset, then payload.
        currentBatch = new ColumnarBatch(new ColumnVector[]{offsetVector, payloadVector});
        currentBatch.setNumRows(recordsRead);
        currentPosition += (long) recordsRead * recordLength;
        return true;
    }

    @Override
    public ColumnarBatch get() {
        return currentBatch;
    }

    @Override
    public void close() throws IOException {
        if (currentBatch != null) {
            currentBatch.close();
            currentBatch = null;
        }
        if (fsDataInputStream != null) {
            fsDataInputStream.close();
            fsDataInputStream = null;
        }
    }
}
