package com.solrora.deesha2;

/**
 * Shared output state. After a finished encode, op equals the number of bytes written to output.
 */
abstract class Base64Coder {

        /** Output buffer. */
        public byte[] output;

        /** Number of bytes written to the output buffer. */
        public int op;
}
