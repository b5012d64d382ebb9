/*
 * Turns base64 text into a byte mask whose bits are tested by fingerprint hash, and supplies the
 * salted hash and the byte and bit pair that the test uses.
 */
package com.fentatro.search;

import lombok.val;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Bit mask of authorised hardware fingerprints, stored XOR-obfuscated in base64. */
public final class FingerprintMask {
    final byte[] mask;

    public FingerprintMask(String base64) {
        byte[] source = LicenseUtils.mimeDecoder.decode(base64);

        for (int i = 0; i < source.length; i++) {
            // The compound XOR narrows to a byte, so each byte is XORed with the low 8 bits of i
            // times 0x59.
            source[i] ^= (i * 0x59);
        }

        // The length must be a power of two, so 32 bytes passes while 24 or 0 fails.
        if (Integer.bitCount(source.length) != 1)
            throw new IllegalArgumentException("Wrong length.");

        this.mask = source;
    }

    static final class BitPosition {
        final int byteIndex, bitIndex;
        public BitPosition(int byteIndex, int bitIndex) {
            this.byteIndex = byteIndex;
            this.bitIndex = bitIndex;
        }
    }

    public static int saltedHashInt(String str) {
        try {
            val m = MessageDigest.getInstance("SHA-256");
            m.update("SALT".getBytes(StandardCharsets.US_ASCII));
            val r = m.digest(str.getBytes(StandardCharsets.US_ASCII));
            // Combines the first four digest bytes, each shifted 8 bits further than the one
            // before.
            return r[0] | (r[1] << 8) | (r[2] << 16) | (r[3] << 24);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
