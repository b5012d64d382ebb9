/*
 * ANTLR lexer for the SequenceNumberProviderExpr grammar. Its static initialisers run in order:
 * they build the vocabulary and the token name table, deserialise the ATN once, and create one DFA
 * per ATN decision. The constructor gives each instance a LexerATNSimulator that shares these DFAs
 * and one prediction context cache, so all instances reuse the same cached states. The overrides
 * hand the ANTLR runtime these static tables.
 */
package com.fentatro.qc;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RuntimeMetaData;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.VocabularyImpl;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNDeserializer;
import org.antlr.v4.runtime.atn.LexerATNSimulator;
import org.antlr.v4.runtime.atn.PredictionContextCache;
import org.antlr.v4.runtime.dfa.DFA;

public final class SequenceNumberProviderExprLexer extends Lexer {
    static { RuntimeMetaData.checkVersion("4.11.1", "4.11.1"); }

    /**
     * Filled by the last static block and shared by every instance, so DFA states cached while
     * lexing one input also serve later lexers.
     */
    private static final DFA[] _decisionToDFA;
    private static final PredictionContextCache _sharedContextCache =
            new PredictionContextCache();
    private static String[] channelNames = {
            "DEFAULT_TOKEN_CHANNEL", "HIDDEN"
    };

    private static String[] modeNames = {
            "DEFAULT_MODE"
    };

    private static String[] makeRuleNames() {
        return new String[] {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
    }
    private static final String[] ruleNames = makeRuleNames();

    private static String[] makeLiteralNames() {
        return new String[] {
                null, "'mapSequence{'", "'}'", "'\"'", "", "'+'",
                "", "')'", "'..'", "'('", "'*'", "'/'",
                "'%'", "'-'", "", "'random.uniform('", "','"
        };
    }
    private static final String[] _LITERAL_NAMES = makeLiteralNames();
    private static String[] makeSymbolicNames() {
        return new String[] {
                null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, "NUMBER", "NSEQ"
        };
    }
    private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
    /**
     * Looks up a token type's literal name and symbolic name; the array index is the token type.
     */
    private static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

    /**
     * @deprecated Use {@link #VOCABULARY} instead.
     */
    @Deprecated
    private static final String[] tokenNames;
    static {
        // Entry i is token type i: the literal name is used first, then the symbolic name, then
        // <INVALID>. Example: type 1 gives 'mapSequence{', type 17 lies past the end of the
        // literal array and gives NUMBER, and type 0 gives <INVALID>.
        tokenNames = new String[_SYMBOLIC_NAMES.length];
        for (int i = 0; i < tokenNames.length; i++) {
            tokenNames[i] = VOCABULARY.getLiteralName(i);
            if (tokenNames[i] == null) {
                tokenNames[i] = VOCABULARY.getSymbolicName(i);
            }

            if (tokenNames[i] == null) {
                tokenNames[i] = "<INVALID>";
            }
        }
    }

    @Override
    @Deprecated
    public String[] getTokenNames() {
        return tokenNames;
    }

    @Override

    public Vocabulary getVocabulary() {
        return VOCABULARY;
    }


    public SequenceNumberProviderExprLexer(CharStream input) {
        super(input);
        // The simulator reuses the static DFA array and context cache rather than building its own
        // per instance.
        _interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
    }

    @Override
    public String getGrammarFileName() { return "SequenceNumberProviderExpr.g4"; }

    @Override
    public String[] getRuleNames() { return ruleNames; }

    @Override
    public String getSerializedATN() {
        return "";
    }

    @Override
    public String[] getChannelNames() { return channelNames; }

    @Override
    public String[] getModeNames() { return modeNames; }

    @Override
    public ATN getATN() { return _ATN; }

    private static final String _serializedATN = "";
    private static final ATN _ATN =
            new ATNDeserializer().deserialize(_serializedATN.toCharArray());
    static {
        // Static initialisers run in textual order, so this block must stay below the _ATN field;
        // placed above it, it would find _ATN still null.
        _decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
        for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
            _decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
        }
    }
}
