// Stand-in base for the dataflow library's record input formats: reads each file whole, less its
// footer, and hands on the records that a subclass finds in it, keyed by their offset in the file.
package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public abstract class RecordSplitInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    static final String MIN_REC_LEN = "recordsplit.minRecLen";

    static final String MAX_REC_LEN = "recordsplit.maxRecLen";

    static final String FOOTER_LEN = "recordsplit.footerLen";

    public static void setMinRecLen(Configuration conf, int minRecLen) {
        conf.setInt(MIN_REC_LEN, minRecLen);
    }

    public static void setMaxRecLen(Configuration conf, int maxRecLen) {
        conf.setInt(MAX_REC_LEN, maxRecLen);
    }

    public static void setFooterLen(Configuration conf, int footerLen) {
        conf.setInt(FOOTER_LEN, footerLen);
    }

    static int maxRecLen(Configuration conf) {
        return conf.getInt(MAX_REC_LEN, Integer.MAX_VALUE);
    }

    /**
     * Adds {offset, from, to} for each record in the first length bytes of data: the value is
     * data[from, to) and the key the offset.
     */
    protected abstract void split(byte[] data, int length, Configuration conf, List<int[]> records) throws IOException;

    /** The first match at or after from whose text fits in maxLen chars, as {start, end}; null if none. */
    static int[] find(Pattern pattern, String text, int from, int maxLen) {
        Matcher matcher = pattern.matcher(text);
        while (from <= text.length() && matcher.find(from)) {
            int start = matcher.start();
            matcher.region(start, (int) Math.min(text.length(), (long) start + maxLen));
            if (matcher.lookingAt()) {
                return new int[] { start, matcher.end() };
            }
            from = start + 1;
        }
        return null;
    }

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new RecordReader<LongWritable, BytesWritable>() {

            private final LongWritable key = new LongWritable();

            private final BytesWritable value = new BytesWritable();

            private final List<int[]> records = new ArrayList<>();

            private byte[] data;

            private int next;

            @Override
            public void initialize(InputSplit inputSplit, TaskAttemptContext ctx) throws IOException {
                Path path = ((FileSplit) inputSplit).getPath();
                Configuration conf = ctx.getConfiguration();
                FileSystem fs = path.getFileSystem(conf);
                data = new byte[(int) fs.getFileStatus(path).getLen()];
                try (FSDataInputStream in = fs.open(path)) {
                    in.readFully(data);
                }
                split(data, Math.max(0, data.length - conf.getInt(FOOTER_LEN, 0)), conf, records);
            }

            @Override
            public boolean nextKeyValue() {
                if (next == records.size()) {
                    return false;
                }
                int[] record = records.get(next++);
                key.set(record[0]);
                value.set(data, record[1], record[2] - record[1]);
                return true;
            }

            @Override
            public LongWritable getCurrentKey() {
                return key;
            }

            @Override
            public BytesWritable getCurrentValue() {
                return value;
            }

            @Override
            public float getProgress() {
                return records.isEmpty() ? 1f : (float) next / records.size();
            }

            @Override
            public void close() {
                data = null;
            }
        };
    }
}
