// Stand-in for the dataflow library's VariableBlockedSignatureInputFormat: variable-blocked records,
// blocks opened by a block descriptor word and records by a record descriptor word.
package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

public class VariableBlockedSignatureInputFormat extends RecordSplitInputFormat {

    private static final String MAX_BLK_SIZE = "variableblocked.maxBlkSize";

    /** The descriptor word: 2 bytes of length (counting the word itself), big-endian, then 2 zero bytes. */
    private static final int DESCRIPTOR_LEN = 4;

    public static void setMaxBlkSize(Configuration conf, int maxBlkSize) {
        conf.setInt(MAX_BLK_SIZE, maxBlkSize);
    }

    @Override
    protected void split(byte[] data, int length, Configuration conf, List<int[]> records) throws IOException {
        int minRecLen = conf.getInt(MIN_REC_LEN, 0);
        int maxRecLen = maxRecLen(conf);
        int maxBlkSize = conf.getInt(MAX_BLK_SIZE, -1);
        for (int block = 0; block < length;) {
            int blockEnd = block + descriptorLength(data, block, length);
            if (maxBlkSize > 0 && blockEnd - block > maxBlkSize || blockEnd > length) {
                throw new IOException("Invalid block of " + (blockEnd - block) + " bytes at offset " + block);
            }
            for (int record = block + DESCRIPTOR_LEN; record < blockEnd;) {
                int recordEnd = record + descriptorLength(data, record, blockEnd);
                int dataLen = recordEnd - record - DESCRIPTOR_LEN;
                if (dataLen < minRecLen || dataLen > maxRecLen || recordEnd > blockEnd) {
                    throw new IOException("Invalid record of " + dataLen + " bytes at offset " + record);
                }
                records.add(new int[] { record, record + DESCRIPTOR_LEN, recordEnd });
                record = recordEnd;
            }
            block = blockEnd;
        }
    }

    private static int descriptorLength(byte[] data, int at, int limit) throws IOException {
        int len = at + DESCRIPTOR_LEN > limit ? 0 : (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
        if (len < DESCRIPTOR_LEN) {
            throw new IOException("Invalid descriptor word at offset " + at);
        }
        return len;
    }
}
