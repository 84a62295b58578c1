// Stand-in for the dataflow library's FieldsSignatureInputFormat: back-to-back records, each the
// match of a fields signature (a regular expression) at the current position.
package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;

public class FieldsSignatureInputFormat extends RecordSplitInputFormat {

    private static final String SIGNATURE = "fields.signature";

    public static void setSignature(Configuration conf, String signature) {
        conf.set(SIGNATURE, signature);
    }

    @Override
    protected void split(byte[] data, int length, Configuration conf, List<int[]> records) throws IOException {
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        Matcher matcher = Pattern.compile(conf.get(SIGNATURE)).matcher(text);
        int minRecLen = conf.getInt(MIN_REC_LEN, 0);
        int maxRecLen = maxRecLen(conf);
        for (int pos = 0; pos < length; pos = matcher.end()) {
            matcher.region(pos, (int) Math.min(length, (long) pos + maxRecLen));
            if (!matcher.lookingAt() || matcher.end() == pos || matcher.end() - pos < minRecLen) {
                throw new IOException("No record matches the signature at offset " + pos);
            }
            records.add(new int[] { pos, pos, matcher.end() });
        }
    }
}
