package com.solrora.deesha2;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;

public class Base64 {

    private Base64() { }

    /**
     * Base64-encode the given data and return a newly allocated
     * String with the result.
     *
     * @param input  the data to encode
     * @param flags  controls certain features of the encoded output.
     */
    public static String encodeToString(byte[] input, int flags) {
        try {
            // Every Java platform must support US-ASCII, so the catch cannot fire in practice.
            return new String(encode(input, flags), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * byte[] with the result.
     *
     * @param input  the data to encode
     * @param flags  controls certain features of the encoded output.
     */
    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * byte[] with the result.
     *
     * @param input   the data to encode
     * @param offset  the position within the input array at which to
     *                start
     * @param len     the number of bytes of input to encode
     * @param flags   controls certain features of the encoded output.
     */
    @SuppressLint("Assert")
    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        Base64Encoder encoder = new Base64Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;

        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.doPadding) {
            // With padding, 1 or 2 leftover bytes still take a full 4-character group, so len 10
            // gives 12 + 4 = 16.
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            // Without padding, 1 leftover byte needs 2 characters and 2 need 3, so len 10 gives
            // 14.
            switch (len % 3) {
                case 0: break;
                case 1: output_len += 2; break;
                case 2: output_len += 3; break;
            }
        }

        // Account for the newlines, if any (one line per 57 input bytes).
        if (encoder.doNewline && len > 0) {
            // One line ending per started 57-byte line, two bytes when doCr is set; e.g. len 58
            // gives 2 lines.
            output_len += (((len-1) / 57) + 1) *
                    (encoder.doCr ? 2 : 1);
        }

        encoder.output = new byte[output_len];
        encoder.process(input, offset, len, true);
        // This exact-length check only runs when assertions are enabled.
        assert encoder.op == output_len;

        return  encoder.output;
    }
}
