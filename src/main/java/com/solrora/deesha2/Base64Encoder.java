/*
 * Encodes a byte array to Base64 text in one pass. process walks the input three bytes at a time,
 * put writes each group's characters, and newline ends a line after 19 groups and once more at the
 * end. The caller supplies the output array and must size it for the whole result, since every
 * write only advances op.
 */
package com.solrora.deesha2;

/**
 * Base64 encoder behind Base64.encode. Flags: 1 no padding, 2 no line breaks, 4 CRLF line
 * breaks. Lines hold 76 characters (57 input bytes), and the last line is ended too.
 */
class Base64Encoder extends Base64Coder {

    private static final int LINE_GROUPS = 19;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    public final boolean doPadding;
    public final boolean doNewline;
    public final boolean doCr;

    /**
     * Counts the groups on the current line. It keeps its value between calls and only newline
     * resets it.
     */
    private int groups = 0;

    public Base64Encoder(int flags, byte[] output) {
        this.output = output;
        doPadding = (flags & 1) == 0;
        doNewline = (flags & 2) == 0;
        doCr = (flags & 4) != 0;
    }

    /**
     * Encodes len bytes from offset into output, starting at 0; op is the number written. Base64
     * encodes all its input in one call, so finish is always true and the end is always written.
     */
    public void process(byte[] input, int offset, int len, boolean finish) {
        op = 0;
        int p = offset, end = offset + len;
        for (; p + 3 <= end; p += 3) {
            int v = (input[p] & 0xff) << 16 | (input[p + 1] & 0xff) << 8 | (input[p + 2] & 0xff);
            put(v, 4);
            if (doNewline && ++groups == LINE_GROUPS) {
                newline();
            }
        }
        int left = end - p;
        if (left > 0) {
            // One or two leftover bytes become two or three characters. Example: the single byte
            // 0x4D gives indexes 19 and 16, that is TQ, followed by == as padding.
            int v = (input[p] & 0xff) << 16 | (left == 2 ? (input[p + 1] & 0xff) << 8 : 0);
            put(v, left + 1);
            for (int i = left + 1; doPadding && i < 4; i++) {
                output[op++] = '=';
            }
            groups++;
        }
        // The last line is ended only if something was written since the last break. So 57 bytes
        // give one line with a single break, and empty input gives no output at all.
        if (doNewline && groups > 0) {
            newline();
        }
    }

    private void put(int v, int count) {
        for (int i = 0; i < count; i++) {
            output[op++] = ALPHABET[(v >> (18 - 6 * i)) & 0x3f];
        }
    }

    private void newline() {
        if (doCr) {
            output[op++] = '\r';
        }
        output[op++] = '\n';
        groups = 0;
    }
}
