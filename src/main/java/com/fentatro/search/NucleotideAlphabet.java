/*
 * Defines the nucleotide alphabet as a shared singleton: four basic bases and eleven IUPAC
 * wildcards, each with a symbol, a 4-bit code and a list of the codes it overlaps. The static
 * block builds the singleton, then works out the complement of every wildcard ahead of time, so
 * wildcardCode and wildcardByCode are plain array lookups. symbolOfCode and codeOfSymbol forward
 * to the singleton's symbol tables, and createBuilder hands out a NucleotideSequenceBuilder.
 */
package com.fentatro.search;

import com.fentatro.core.sequence.Alphabet;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.core.sequence.SequenceBuilder;

public final class NucleotideAlphabet extends Alphabet<NucleotideSequence> {
    private NucleotideAlphabet() {
        super("nucleotide", (byte)1, 4, new NucleotideCodeInfo[]{anyBase, adenine, thymine, guanine, cytosine, anyBase, purine, pyrimidine, strong, weak, keto, amino, notAdenine, notCytosine, notGuanine, notThymine});
    }

    public static byte wildcardCode(byte code) {
        // Looks up by array position, so a code outside the array's range throws
        // ArrayIndexOutOfBoundsException.
        return wildcardCodes[code];
    }

    public static NucleotideCodeInfo wildcardByCode(byte code) {
        return wildcardsByCode[code];
    }

    public static byte symbolOfCode(byte code) {
        // Narrows the symbol char to a byte, and codeOfSymbol widens it back, so both expect
        // single-byte characters.
        return (byte)instance.codeToSymbol(code);
    }

    public static byte codeOfSymbol(byte symbol) {
        return instance.symbolToCode((char)symbol);
    }

    @Override
    public final SequenceBuilder<NucleotideSequence> createBuilder() {
        return new NucleotideSequenceBuilder();
    }

    /**
     * These fields must stay above the static block, because static initializers run in textual
     * order and the constructor called there reads them; moved below, they would reach it as
     * nulls. Each matching list names every code whose set overlaps this one; A, for example,
     * lists itself and every wildcard that contains A.
     */
    private static NucleotideCodeInfo
            adenine = new NucleotideCodeInfo('A', (byte) 0b0000, (byte) 0b0001, new byte[]{0b0000, 0b0100, 0b0101, 0b1000, 0b1010, 0b1100, 0b1101, 0b1110}),
            guanine = new NucleotideCodeInfo('G', (byte) 0b0001, (byte) 0b0001, new byte[]{0b0001, 0b0100, 0b0101, 0b0111, 0b1001, 0b1011, 0b1100, 0b1110}),
            cytosine = new NucleotideCodeInfo('C', (byte) 0b0010, (byte) 0b0001, new byte[]{0b0010, 0b0100, 0b0110, 0b0111, 0b1010, 0b1011, 0b1101, 0b1110}),
            thymine = new NucleotideCodeInfo('T', (byte) 0b0011, (byte) 0b0001, new byte[]{0b0011, 0b0100, 0b0110, 0b1000, 0b1001, 0b1011, 0b1100, 0b1101}),
            anyBase = new NucleotideCodeInfo('N', (byte) 0b0100, (byte) 0b0100, new byte[]{0b0000, 0b0001, 0b0010, 0b0011, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            purine = new NucleotideCodeInfo('R', (byte) 0b0101, (byte) 0b0010, new byte[]{0b0000, 0b0001, 0b0100, 0b0101, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            pyrimidine = new NucleotideCodeInfo('Y', (byte) 0b0110, (byte) 0b0010, new byte[]{0b0010, 0b0011, 0b0100, 0b0110, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            strong = new NucleotideCodeInfo('S', (byte) 0b0111, (byte) 0b0010, new byte[]{0b0001, 0b0010, 0b0100, 0b0101, 0b0110, 0b0111, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            weak = new NucleotideCodeInfo('W', (byte) 0b1000, (byte) 0b0010, new byte[]{0b0000, 0b0011, 0b0100, 0b0101, 0b0110, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            keto = new NucleotideCodeInfo('K', (byte) 0b1001, (byte) 0b0010, new byte[]{0b0001, 0b0011, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1001, 0b1011, 0b1100, 0b1101, 0b1110}),
            amino = new NucleotideCodeInfo('M', (byte) 0b1010, (byte) 0b0010, new byte[]{0b0000, 0b0010, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            notAdenine = new NucleotideCodeInfo('B', (byte) 0b1011, (byte) 0b0011, new byte[]{0b0001, 0b0010, 0b0011, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            notCytosine = new NucleotideCodeInfo('D', (byte) 0b1100, (byte) 0b0011, new byte[]{0b0000, 0b0001, 0b0011, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            notGuanine = new NucleotideCodeInfo('H', (byte) 0b1101, (byte) 0b0011, new byte[]{0b0000, 0b0010, 0b0011, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110}),
            notThymine = new NucleotideCodeInfo('V', (byte) 0b1110, (byte) 0b0011, new byte[]{0b0000, 0b0001, 0b0010, 0b0100, 0b0101, 0b0110, 0b0111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110});
    private static final NucleotideCodeInfo[] wildcards;
    private static final byte[] wildcardCodes;
    private static final NucleotideCodeInfo[] wildcardsByCode;
    public static final NucleotideAlphabet instance;

    static {
        instance = new NucleotideAlphabet();
        wildcards = instance.getAllWildcards().toArray(new NucleotideCodeInfo[instance.size()]);
        wildcardCodes = new byte[wildcards.length];
        wildcardsByCode = new NucleotideCodeInfo[wildcards.length];

        // Maps every wildcard to the wildcard of the complementary bases (code ^ 3 swaps A<->T and G<->C)
        for(int i = 0; i < wildcards.length; ++i) {
            NucleotideAlphabet alphabet = instance;
            NucleotideCodeInfo wildcard = wildcards[i];
            // Bit n of the mask stands for basic code n after complementing.
            long mask = 0L;

            for(int mi = 0; mi < wildcard.basicSize; ++mi) {
                // Only the first basicSize matching codes are read, which are the basic bases. For
                // R, whose two basic codes are A (0) and G (1), XOR 3 gives 3 and 2, so the mask
                // is 0b1100, the set {C, T}.
                mask |= (long)(1 << (byte)(wildcard.matchingCodes[mi] ^ 3));
            }

            // maskToWildcard maps that set back to a code info, so each later complement lookup
            // costs one array read.
            NucleotideCodeInfo complement = alphabet.maskToWildcard(mask);
            wildcardsByCode[i] = complement;
            wildcardCodes[i] = complement.code;
        }
    }
}
