// Stand-in for the dataflow library's StartEndInputFormat: a record runs from a start tag through
// the next end tag (or, with no end tag, to the next start tag); tags are literals or regexes.
package org.talend.transform.dataflow.hadoop.input.format;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;

public class StartEndInputFormat extends RecordSplitInputFormat {

    private static final String START_TAG = "startend.startTag";

    private static final String END_TAG = "startend.endTag";

    private static final String MAX_TAG_LEN = "startend.maxTagLen";

    public static void setStartTag(Configuration conf, String startTag, boolean isRegex) {
        conf.set(START_TAG, isRegex ? startTag : Pattern.quote(startTag));
    }

    public static void setEndTag(Configuration conf, String endTag, boolean isRegex) {
        if (endTag != null) {
            conf.set(END_TAG, isRegex ? endTag : Pattern.quote(endTag));
        }
    }

    /** A regex tag is matched within this many bytes. */
    public static void setMaxTagLen(Configuration conf, int maxTagLen) {
        conf.setInt(MAX_TAG_LEN, maxTagLen);
    }

    @Override
    protected void split(byte[] data, int length, Configuration conf, List<int[]> records) {
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        Pattern startTag = Pattern.compile(conf.get(START_TAG));
        String endTag = conf.get(END_TAG);
        Pattern endPattern = endTag == null ? null : Pattern.compile(endTag);
        int maxTagLen = conf.getInt(MAX_TAG_LEN, Integer.MAX_VALUE);
        int[] start = find(startTag, text, 0, maxTagLen);
        while (start != null) {
            if (endPattern == null) {
                int[] next = find(startTag, text, Math.max(start[1], start[0] + 1), maxTagLen);
                records.add(new int[] { start[0], start[0], next == null ? length : next[0] });
                start = next;
            } else {
                int[] end = find(endPattern, text, start[1], maxTagLen);
                if (end == null) {
                    return;
                }
                records.add(new int[] { start[0], start[0], end[1] });
                start = find(startTag, text, end[1], maxTagLen);
            }
        }
    }
}
