package com.solrora.deesha2;

/**
 * Base64 encoder behind Base64.encode. Flags: 1 no padding, 2 no line breaks, 4 CRLF line
 * breaks, 8 URL-safe alphabet. Lines hold 76 characters (57 input bytes), and the last line is
 * ended too. Bytes left over from a call with finish false are kept for the next call.
 */
class Base64Encoder extends Base64Coder {

    private static final int LINE_GROUPS = 19;

    private static final byte[] STANDARD =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

    public final boolean doPadding;
    public final boolean doNewline;
    public final boolean doCr;
    private final byte[] alphabet;

    private final byte[] tail = new byte[2];
    private int tailLen = 0;
    private int groups = 0;

    public Base64Encoder(int flags, byte[] output) {
        this.output = output;
        doPadding = (flags & 1) == 0;
        doNewline = (flags & 2) == 0;
        doCr = (flags & 4) != 0;
        alphabet = (flags & 8) == 0 ? STANDARD : URL_SAFE;
    }

    /**
     * Encodes len bytes from offset into output, starting at 0; op is the number written.
     */
    public boolean process(byte[] input, int offset, int len, boolean finish) {
        byte[] data = new byte[tailLen + len];
        System.arraycopy(tail, 0, data, 0, tailLen);
        System.arraycopy(input, offset, data, tailLen, len);
        op = 0;
        int p = 0;
        for (; p + 3 <= data.length; p += 3) {
            int v = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff);
            put(v, 4);
            if (doNewline && ++groups == LINE_GROUPS) {
                newline();
            }
        }
        tailLen = data.length - p;
        System.arraycopy(data, p, tail, 0, tailLen);
        if (finish) {
            if (tailLen > 0) {
                int v = (tail[0] & 0xff) << 16 | (tailLen == 2 ? (tail[1] & 0xff) << 8 : 0);
                put(v, tailLen + 1);
                for (int i = tailLen + 1; doPadding && i < 4; i++) {
                    output[op++] = '=';
                }
                groups++;
                tailLen = 0;
            }
            if (doNewline && groups > 0) {
                newline();
            }
        }
        return true;
    }

    private void put(int v, int count) {
        for (int i = 0; i < count; i++) {
            output[op++] = alphabet[(v >> (18 - 6 * i)) & 0x3f];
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
