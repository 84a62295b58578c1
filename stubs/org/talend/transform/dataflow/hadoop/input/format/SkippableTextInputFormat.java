// Stand-in for the dataflow library's SkippableTextInputFormat: Hadoop's line reading with a record
// separator of choice, skipping the first records of each file.
package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

public class SkippableTextInputFormat extends FileInputFormat<LongWritable, Text> {

    private static final String SEPARATOR = "textinputformat.record.delimiter";

    private static final String SKIPLINES = "skippabletextinputformat.skiplines";

    /** A null separator keeps the newline. */
    public static void configSeparator(Configuration conf, String separator) {
        if (separator != null) {
            conf.set(SEPARATOR, separator);
        }
    }

    public static void configSkiplines(Configuration conf, int skiplines) {
        conf.setInt(SKIPLINES, skiplines);
    }

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
        String separator = context.getConfiguration().get(SEPARATOR);
        return new SkippingLineReader(separator == null ? null : separator.getBytes(StandardCharsets.UTF_8));
    }

    /** Only the split that starts a file skips its first records. */
    private static final class SkippingLineReader extends LineRecordReader {

        private int toSkip;

        SkippingLineReader(byte[] separator) {
            super(separator);
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            super.initialize(split, context);
            toSkip = ((FileSplit) split).getStart() == 0 ? context.getConfiguration().getInt(SKIPLINES, 0) : 0;
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            for (; toSkip > 0; toSkip--) {
                if (!super.nextKeyValue()) {
                    return false;
                }
            }
            return super.nextKeyValue();
        }
    }
}
