/*
 * Filter expression language of `mitool filter`: a condition on the tags of a .mic record. For example
 *
 *     @CELL~"ACGNNNNT" & (@UMI[0:4]="AAAA" | !(@R1[-5:-1]=@R2[0:4]))
 *
 * Sequences: @NAME (the sequence of tag NAME), "ACGT" (nucleotide literal), S[FROM:TO] (a slice of
 * S, half-open; negative positions count from the end, -1 being the end itself). Conditions:
 * A = B and A != B (equal sequences), S ~ "MOTIF" (S has the motif's length and fits it, wildcards
 * allowed), ! (not), & (and), | (or), by decreasing precedence, and parentheses. Actions build the
 * MicFilter and SequenceExtractor2 classes.
 */
grammar SearchResultFilter;

@header {
import com.fentatro.app.ValidationException;
}

@parser::members {
    /** Stops at the first syntax error with a message naming its position. */
    static final BaseErrorListener FAIL_ON_ERROR = new BaseErrorListener() {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            throw new ValidationException("Can't parse filter at position " + charPositionInLine + ": " + msg);
        }
    };

    {
        removeErrorListeners();
        addErrorListener(FAIL_ON_ERROR);
    }

    /** Text of a quoted literal without its quotes. */
    static String unquote(Token literal) {
        String text = literal.getText();
        return text.substring(1, text.length() - 1);
    }
}

@lexer::members {
    {
        removeErrorListeners();
        addErrorListener(SearchResultFilterParser.FAIL_ON_ERROR);
    }
}

expression returns [MicFilter result]
    : f=filter EOF
      { $result = $f.result; }
    ;

filter returns [MicFilter result]
    : '(' f=filter ')'
      { $result = $f.result; }
    | '!' f=filter
      { $result = new MicFilter.MicFilters.Not($f.result); }
    | a=filter '&' b=filter
      { $result = new MicFilter.MicFilters.And($a.result, $b.result); }
    | a=filter '|' b=filter
      { $result = new MicFilter.MicFilters.Or($a.result, $b.result); }
    | l=sequence '=' r=sequence
      { $result = new MicFilter.MicFilters.SequencesEqual($l.result, $r.result); }
    | l=sequence '!=' r=sequence
      { $result = new MicFilter.MicFilters.Not(new MicFilter.MicFilters.SequencesEqual($l.result, $r.result)); }
    | l=sequence '~' m=SEQUENCE
      { $result = new MicFilter.MicFilters.SequenceMatch($l.result, unquote($m)); }
    ;

sequence returns [SequenceExtractor2 result]
    : TAG
      { $result = new SequenceExtractor2.Extractors.TagSequence($TAG.text.substring(1)); }
    | SEQUENCE
      { $result = new SequenceExtractor2.Extractors.ConstantSequence(unquote($SEQUENCE)); }
    | s=sequence '[' from=INT ':' to=INT ']'
      { $result = new SequenceExtractor2.Extractors.Subsequence($s.result,
            Integer.parseInt($from.text), Integer.parseInt($to.text)); }
    ;

TAG : '@' [a-zA-Z0-9_]+ ;
SEQUENCE : '"' [ACGTNRYSWKMBDHVacgtnryswkmbdhv]* '"' ;
INT : '-'? [0-9]+ ;
WS : [ \t\r\n]+ -> skip ;
