// Stand-in for the dataflow library's StartWithSignatureInputFormat: a record starts at each
// occurrence of a literal tag and runs to the next one or to the end of data.
package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;

public class StartWithSignatureInputFormat extends RecordSplitInputFormat {

    private static final String START_TAG = "startwith.startTag";

    public static void setStartTag(Configuration conf, String startTag) {
        conf.set(START_TAG, startTag);
    }

    @Override
    protected void split(byte[] data, int length, Configuration conf, List<int[]> records) throws IOException {
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        String tag = conf.get(START_TAG);
        Pattern pattern = Pattern.compile(Pattern.quote(tag));
        int minRecLen = conf.getInt(MIN_REC_LEN, 0);
        int maxRecLen = maxRecLen(conf);
        int[] start = find(pattern, text, 0, Integer.MAX_VALUE);
        while (start != null) {
            // An occurrence within the record's first minRecLen bytes belongs to the record.
            int[] next = find(pattern, text, start[0] + Math.max(tag.length(), minRecLen), Integer.MAX_VALUE);
            int end = next == null ? length : next[0];
            if (end - start[0] > maxRecLen) {
                throw new IOException("Record at offset " + start[0] + " is longer than " + maxRecLen + " bytes");
            }
            records.add(new int[] { start[0], start[0], end });
            start = next;
        }
    }
}
