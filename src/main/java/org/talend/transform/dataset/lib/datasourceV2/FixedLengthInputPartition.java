package org.talend.transform.dataset.lib.datasourceV2;

import java.io.Serializable;

import org.apache.spark.sql.connector.read.InputPartition;

/**
 * InputPartition implementation for Fixed Length Records.
 */
public class FixedLengthInputPartition implements InputPartition, Serializable {

    /**
     * Spark serializes partitions and sends them to executors, so every field must stay
     * serializable.
     */
    private static final long serialVersionUID = 1L;

    private final String path;

    /**
     * Start offset inside the file. Use long to support large files.
     */
    private final long startOffset; // bytes offset in the file

    /**
     * Length in bytes of this partition. Use long to support large partitions.
     */
    private final long length; // number of bytes in the partition

    private final String[] preferredLocations; // optional hints for locality

    public FixedLengthInputPartition(String path, long startOffset, long length) {
        this(path, startOffset, length, new String[0]);
    }

    public FixedLengthInputPartition(String path, long startOffset, long length, String[] preferredLocations) {
        this.path = path;
        this.startOffset = startOffset;
        this.length = length;
        // A null is stored as an empty array, so preferredLocations() never returns null. An empty
        // array means no locality hint.
        this.preferredLocations = preferredLocations != null ? preferredLocations : new String[0];
    }

    public String getPath() {
        return path;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getLength() {
        return length;
    }

    @Override
    public String[] preferredLocations() {
        return preferredLocations;
    }

    @Override
    public String toString() {
        return "FixedLengthInputPartition{" +
                "path='" + path + '\'' +
                ", startOffset=" + startOffset +
                ", length=" + length +
                '}';
    }
}
