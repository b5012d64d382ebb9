package com.fentatro.core.sequence;

import com.fentatro.search.NucleotideCodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the symbols of sequences of type S to byte codes and back. Codes below basicSize() are
 * basic letters, the higher ones wildcards. Symbols are read case-insensitively.
 * <p>
 * Written in Java so that Kotlin callers may use both {@code getWildcardForAnyLetter()} and
 * {@code .wildcardForAnyLetter}.
 */
public abstract class Alphabet<S extends Sequence<S>> {
    private final String name;
    private final byte id;
    private final int basicSize;
    /** Letters indexed by code. */
    private final List<NucleotideCodeInfo> byCode;
    private final Map<Character, NucleotideCodeInfo> bySymbol = new HashMap<>();
    private final Map<Long, NucleotideCodeInfo> byMask = new HashMap<>();
    private final NucleotideCodeInfo anyLetter;
    private final double[] scoreTables;

    /**
     * @param id        identifier used by the binary serializers (see {@link Alphabets#byId})
     * @param basicSize number of basic letters
     * @param codeInfos all letters; a letter may be listed twice
     */
    protected Alphabet(String name, byte id, int basicSize, NucleotideCodeInfo[] codeInfos) {
        this.name = name;
        this.id = id;
        this.basicSize = basicSize;
        Map<Byte, NucleotideCodeInfo> distinct = new HashMap<>();
        for (NucleotideCodeInfo info : codeInfos)
            distinct.putIfAbsent(info.code, info);
        List<NucleotideCodeInfo> letters = new ArrayList<>(distinct.values());
        letters.sort(Comparator.comparingInt(l -> l.code));
        for (int i = 0; i < letters.size(); ++i)
            if (letters.get(i).code != i)
                throw new IllegalArgumentException("Codes must run from 0 without gaps.");
        this.byCode = Collections.unmodifiableList(letters);
        NucleotideCodeInfo any = null;
        for (NucleotideCodeInfo info : letters) {
            bySymbol.put(Character.toUpperCase(info.symbol), info);
            bySymbol.put(Character.toLowerCase(info.symbol), info);
            byMask.putIfAbsent(info.getMask(), info);
            if (any == null && info.basicSize == basicSize)
                any = info;
        }
        this.anyLetter = any;
        this.scoreTables = new double[basicSize];
        for (int k = 1; k <= basicSize; ++k)
            scoreTables[k - 1] = Math.log((double) basicSize / k) / Math.log(2);
    }

    public byte getId() {
        return id;
    }

    /** Number of codes, basic letters and wildcards together. */
    public int size() {
        return byCode.size();
    }

    /** Number of basic letters. */
    public int basicSize() {
        return basicSize;
    }

    public char codeToSymbol(byte code) {
        return byCode.get(code).symbol;
    }

    /** Code of the symbol, or -1 when the alphabet has no such symbol. */
    public byte symbolToCode(char symbol) {
        NucleotideCodeInfo info = bySymbol.get(symbol);
        return info == null ? -1 : info.code;
    }

    public NucleotideCodeInfo codeToWildcard(byte code) {
        return byCode.get(code);
    }

    /** The letter of the symbol; throws IllegalArgumentException for an unknown symbol. */
    public NucleotideCodeInfo symbolToWildcard(char symbol) {
        NucleotideCodeInfo info = bySymbol.get(symbol);
        if (info == null)
            throw new IllegalArgumentException("Unknown symbol '" + symbol + "' in " + name + " alphabet.");
        return info;
    }

    public boolean isWildcard(byte code) {
        return code >= basicSize;
    }

    /** The wildcard standing for every basic letter (N for nucleotides). */
    public NucleotideCodeInfo getWildcardForAnyLetter() {
        return anyLetter;
    }

    /** The letter covering exactly the basic codes whose bits are set in mask. */
    public NucleotideCodeInfo maskToWildcard(long mask) {
        NucleotideCodeInfo info = byMask.get(mask);
        if (info == null)
            throw new IllegalArgumentException("No wildcard for mask " + mask + ".");
        return info;
    }

    /** All letters, basic ones included, indexed by code. */
    public List<NucleotideCodeInfo> getAllWildcards() {
        return byCode;
    }

    /**
     * Bits of information carried by a position matched by a wildcard standing for k basic
     * letters, at index k - 1: log2(basicSize / k), so 2 bits for a nucleotide and 0 for N.
     */
    public double[] getScoreTables() {
        return scoreTables;
    }

    /** Builds a sequence from its text; throws IllegalArgumentException on an unknown symbol. */
    public S parse(String string) {
        SequenceBuilder<S> builder = createBuilder().ensureCapacity(string.length());
        for (int i = 0; i < string.length(); ++i) {
            byte code = symbolToCode(string.charAt(i));
            if (code < 0)
                throw new IllegalArgumentException("Unknown symbol '" + string.charAt(i) + "' in " + name + " alphabet: " + string);
            builder.append(code);
        }
        return builder.createAndDestroy();
    }

    public abstract SequenceBuilder<S> createBuilder();

    @Override
    public String toString() {
        return name;
    }
}
