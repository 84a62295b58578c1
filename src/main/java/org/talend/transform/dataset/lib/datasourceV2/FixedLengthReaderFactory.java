/*
 * Builds the per-partition readers for the fixed-length source. supportColumnarReads answers true
 * for every partition, so Spark may take createColumnarReader, which returns a
 * FixedLengthColumnarReader producing batches. createReader returns a row-at-a-time
 * FixedLengthPartitionReader instead. Both cast the partition to FixedLengthInputPartition and
 * combine its path, start offset and length with the recordLength and batchSize shared by every
 * partition.
 */
package org.talend.transform.dataset.lib.datasourceV2;

import java.io.Serializable;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkEnv;
import org.apache.spark.deploy.SparkHadoopUtil;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;

/**
 * Serializable because Spark ships the factory to executors, where the readers are created.
 */
public class FixedLengthReaderFactory implements PartitionReaderFactory, Serializable {
    private static final long serialVersionUID = 1L;
    private final int recordLength;
    private final int batchSize;
    private final StructType schema;

    public FixedLengthReaderFactory(int recordLength, int batchSize, StructType schema) {
        this.recordLength = recordLength;
        this.batchSize = batchSize;
        this.schema = schema;
    }

    @Override
    public boolean supportColumnarReads(InputPartition partition) {
        return true;
    }

    @Override
    public PartitionReader<ColumnarBatch> createColumnarReader(InputPartition partition) {
        // Any other partition type fails here with ClassCastException, which the catch below
        // wraps.
        FixedLengthInputPartition p = (FixedLengthInputPartition) partition;
        try {
            // Build a Hadoop Configuration from SparkEnv — needed for S3/HDFS FileSystem
            // implementation resolution (e.g. fs.s3.impl, fs.s3a.impl)
            Configuration conf = new Configuration();
            // Any failure while reading Spark's configuration, including a missing SparkEnv, falls
            // back to a plain Configuration without the Spark-supplied Hadoop settings.
            try {
                if (SparkEnv.get() != null) {
                    conf = SparkHadoopUtil.get().newConfiguration(SparkEnv.get().conf());
                }
            } catch (Throwable t) {
                // Fall back to a default configuration when SparkEnv is unavailable
                conf = new Configuration();
            }
            return new FixedLengthColumnarReader(
                p.getPath(),
                p.getStartOffset(),
                p.getLength(),
                recordLength,
                batchSize,
                schema,
                conf
            );
        } catch (Exception e) {
            // createColumnarReader cannot throw checked exceptions, so an IOException from opening
            // or seeking the file is wrapped.
            throw new RuntimeException("Failed to create columnar reader", e);
        }
    }

    @Override
    public PartitionReader<InternalRow> createReader(InputPartition partition) {
        // Scalar row reader: bulk read + reused GenericInternalRow
        FixedLengthInputPartition p = (FixedLengthInputPartition) partition;
        try {
            // No configuration is passed on this path; FixedLengthPartitionReader builds its own
            // from SparkEnv when it opens the file.
            return new FixedLengthPartitionReader(
                    p.getPath(), p.getStartOffset(), p.getLength(), recordLength, batchSize);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create reader", e);
        }
    }
}
