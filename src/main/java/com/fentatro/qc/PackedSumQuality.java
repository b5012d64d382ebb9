/*
 * Averages many quality strings position by position using packed counters. Each long holds
 * several equal-width slots, and the first slot of word 0 counts how many strings were added.
 * Counters start as eight 8-bit slots per word. When an addition would overflow a slot, the
 * partial addition is undone, every word is split into two words with slots twice as wide, and the
 * same string is added again, so widths go 8, 16, 32 and finally 64 bits. valueWord packs a string
 * in the current layout, and toQuality divides each slot by the count with rounding.
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.SequenceQuality;

public final class PackedSumQuality implements QualityAccumulator {
    private int length;
    /**
     * Stage s means slots of 8 << s bits, with 8 >> s slots per word.
     */
    private byte stage = 0;
    private long[] packedSums;

    public PackedSumQuality(int length) {
        this.length = length;
        this.packedSums = new long[wordCount()];
    }

    /**
     * Needs length + 1 slots (one counter plus one per position), rounded up to whole words; for
     * example, length 20 at stage 0 needs (21 + 7) >> 3 = 3 words.
     */
    private int wordCount() { return ((length + 1 + (7 >> stage)) >> (3 - stage)); }

    public final void accumulate(SequenceQuality s) {
        outer: for (;;) {
            if (s.size() != length)
                throw new IllegalArgumentException();
            final int words = wordCount();
            switch (stage) {
                case 0:
                    for (int i = 0; i < words; i++) {
                        long word = valueWord(s, i);
                        long oldAcc = packedSums[i];
                        long v = word + oldAcc;
                        // The bits of v ^ word ^ oldAcc are the carries into each bit. The mask
                        // catches a carry out of any of the seven lower bytes, and the second test
                        // catches overflow of the top byte, whose carry would fall off the long.
                        v = (((v ^ word ^ oldAcc) & 0x0101010101010100L) == 0
                                && ((word >>> 56) + (oldAcc >>> 56)) < (1 << 8))
                                ? v : -1;
                        if (v == -1) {
                            // Words before i already hold this string's values, so they are
                            // subtracted to restore the state from before this call; word i itself
                            // was never stored.
                            for (i--; i >= 0; i--) {
                                packedSums[i] -= valueWord(s, i);
                            }
                            stage = 1;
                            long[] prev = packedSums;
                            packedSums = new long[wordCount()];
                            // Each old word's upper four slots become new word 2j and its lower
                            // four become word 2j + 1, with each byte moving to the low half of a
                            // 16-bit slot; slots a to h become (a, b, c, d) and (e, f, g, h).
                            for (int j = 0; j < prev.length; j++) {
                                packedSums[j << 1] =
                                        ((prev[j] & 0xff00000000000000L) >>> 8)
                                        | ((prev[j] & 0x00ff000000000000L) >>> 16)
                                        | ((prev[j] & 0x0000ff0000000000L) >>> 24)
                                        | ((prev[j] & 0x000000ff00000000L) >>> 32);

                                // The new array can be shorter than twice the old one, so the last
                                // odd word is written only if it exists; for example, length 10
                                // needs 2 words at stage 0 but 3 at stage 1, and the dropped half
                                // holds only unused slots.
                                if (packedSums.length >= ((j << 1) + 2))
                                    packedSums[(j << 1) + 1] =
                                    (((       prev[j]  & 0x00000000ff000000L) << 24)
                                     | ((prev[j] & 0x0000000000ff0000L) << 16)
                                     | ((prev[j] & 0x000000000000ff00L) << 8)
                                     | (prev[j]  & 0x00000000000000ffL));

                            }
                            // Retries the whole string in the wider layout.
                            continue outer;
                        } else {
                            packedSums[i] = v;
                        }
                    }
                    break outer;
                case 1:
                    for (int i = 0; i < words; i++) {
                        long word = valueWord(s, i);
                        long oldAcc = packedSums[i];
                        long v = word + oldAcc;
                        // Same carry test as stage 0, with 16-bit slots.
                        v = (((v ^ word ^ oldAcc) & 0x0001000100010000L) == 0
                                && ((word >>> 48) + (oldAcc >>> 48)) < (1 << 16))
                                ? v : -1;
                        if (v == -1) {
                            for (i--; i >= 0; i--) {
                                packedSums[i] -= valueWord(s, i);
                            }
                            stage = 2;
                            long[] prev = packedSums;
                            packedSums = new long[wordCount()];
                            for (int j = 0; j < prev.length; j++) {
                                packedSums[j << 1] =
                                        ((prev[j] & 0xffff000000000000L) >>> 16)
                                                | ((prev[j] & 0x0000ffff00000000L) >>> 32);

                                if (packedSums.length >= ((j << 1) + 2))
                                    packedSums[(j << 1) + 1] =
                                            (((       prev[j]  & 0x00000000ffff0000L) << 16)
                                                    | (prev[j]  & 0x000000000000ffffL));
                            }
                            continue outer;
                        } else {
                            packedSums[i] = v;
                        }
                    }
                    break outer;
                case 2:
                    for (int i = 0; i < words; i++) {
                        long word = valueWord(s, i);
                        long oldAcc = packedSums[i];
                        long v = word + oldAcc;
                        // Same carry test, with two 32-bit slots per word.
                        v = ((((v ^ word ^ oldAcc) & 0x0000000100000000L) == 0
                                && ((word >>> 32) + (oldAcc >>> 32)) < (1L << 32)))
                                ? v : -1;
                        if (v == -1) {
                            for (i--; i >= 0; i--) {
                                packedSums[i] -= valueWord(s, i);
                            }
                            stage = 3;
                            long[] prev = packedSums;
                            packedSums = new long[wordCount()];
                            for (int j = 0; j < prev.length; j++) {
                                packedSums[j << 1] =
                                        ((prev[j] & 0xffffffff00000000L) >>> 32);

                                if (packedSums.length >= ((j << 1) + 2))
                                    packedSums[(j << 1) + 1] =
                                            (prev[j]  & 0x00000000ffffffffL);

                            }
                            continue outer;
                        } else {
                            packedSums[i] = v;
                        }
                    }
                    break outer;
                case 3:
                    // 64-bit slots are added without an overflow test.
                    for (int i = 0; i < words; i++)
                        packedSums[i] += valueWord(s, i);
                    break outer;
                default:
                    return;
            }
        }
    }
    // the first slot of word 0 counts accumulated qualities, so a 1 is added there
    private long valueWord(SequenceQuality s, int off) {
        // Packs up to 8 >> stage unsigned values, first slot in the high bits, zero-padded at the
        // end. Word off starts at value index off * slotsPerWord - 1 because the counter takes the
        // first slot. For example, at stage 0 the qualities 30, 20, 10 give word 0 =
        // 0x011E140A00000000.
        int shift = (8 << stage);
        long l = off == 0 ? 1 : 0;
        int i = (off << (3 - stage)) - 1 + (int)l;
        int len = (8 >> stage) - (int)l;
        while (len > 0 && i < s.size()) {
            l = (l << shift) | (0xffL & s.value(i++));
            len--;
        }
        return l << (shift * len);
    }
    public final SequenceQuality toQuality() {
        byte[] values = new byte[length];
        // Selects one slot's width of low bits.
        long mask = -1L >>> (64 - (8 << stage));
        // number of accumulated qualities
        long v = (packedSums[0 >>> (3 - stage)] >>> ((7 >> stage) << (stage + 3)));
        v = v & mask;
        for (int i = 0; i < length; i++) {
            // Position i lives in slot i + 1, which is word (i + 1) / slotsPerWord and, counting
            // from the high end, slot (i + 1) mod slotsPerWord. Adding v / 2 rounds the mean to
            // the nearest value: a sum of 61 over 2 strings gives 31. With no strings added, v is
            // 0 and the division throws ArithmeticException.
            values[i] = (byte)((((packedSums[(i + 1) >>> (3 - stage)] >>> ((~(i + 1) & (7 >> stage)) << (stage + 3))) & mask) + (v / 2)) / v);
        }
        return new SequenceQuality(values);
    }
}
