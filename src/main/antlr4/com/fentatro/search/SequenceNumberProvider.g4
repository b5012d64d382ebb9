/*
 * Expression language of `process-fastq -e`: one mapSequence{...} block whose sequence expression
 * replaces the sequence of every read. For example
 *
 *     mapSequence{ seq(2..size-1) + "ACGT" }
 *
 * Sequences: "ACGT" (nucleotide literal), seq (the read), seq(RANGE) (a slice of the read),
 * A + B (concatenation). Ranges: FROM..TO (half-open), (RANGE) + N (shifted). Numbers (Long):
 * literals, size (read length), random.uniform(L, R) (uniform in [L, R)), unary -, * / %, + -,
 * and parentheses. Actions build the providers of ExprArithmetic, ExprFunctions and RangeFunctions.
 */
grammar SequenceNumberProvider;

@header {
import com.fentatro.app.ValidationException;
import com.fentatro.core.Range;
import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
}

@parser::members {
    /** Stops at the first syntax error with a message naming its position. */
    static final BaseErrorListener FAIL_ON_ERROR = new BaseErrorListener() {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            throw new ValidationException("Can't parse expression at position " + charPositionInLine + ": " + msg);
        }
    };

    {
        removeErrorListeners();
        addErrorListener(FAIL_ON_ERROR);
    }
}

@lexer::members {
    {
        removeErrorListeners();
        addErrorListener(SequenceNumberProviderParser.FAIL_ON_ERROR);
    }
}

parse returns [LocalProviderFactory<ExprRecord> provider]
    : 'mapSequence{' s=sequence '}' EOF
      { $provider = new MapSequenceFactory($s.provider); }
    ;

sequence returns [LocalProviderFactory<NSequenceWithQuality> provider]
    : '"' NSEQ '"'
      { $provider = new ChainedProviderFactory<>(
            new FixedLocalProviderFactory<>(new NucleotideSequence($NSEQ.text)),
            ExprFunctions.INSTANCE.getWrapSequence()); }
    | 'seq'
      { $provider = new ConstantProviderFactory<>(ExprFunctions.INSTANCE.getRecordSequence()); }
    | 'seq(' r=range ')'
      { $provider = new Op2LocalProviderFactory<>(
            new ConstantProviderFactory<>(ExprFunctions.INSTANCE.getRecordSequence()),
            $r.provider, ExprFunctions.INSTANCE.getSlicer()); }
    | a=sequence '+' b=sequence
      { $provider = new Op2LocalProviderFactory<>($a.provider, $b.provider,
            ExprFunctions.INSTANCE.getConcatenation()); }
    ;

range returns [LocalProviderFactory<Range> provider]
    : from=number '..' to=number
      { $provider = new Op2LocalProviderFactory<>($from.provider, $to.provider,
            RangeFunctions.getLongRangeFactory()); }
    | '(' r=range ')'
      { $provider = $r.provider; }
    | r=range '+' n=number
      { $provider = new Op2LocalProviderFactory<>($r.provider, $n.provider,
            RangeFunctions.getRangeMoveFactory()); }
    ;

number returns [LocalProviderFactory<Long> provider]
    : '(' n=number ')'
      { $provider = $n.provider; }
    | '-' n=number
      { $provider = new ChainedProviderFactory<>($n.provider, ExprArithmetic.INSTANCE.getNegate()); }
    | a=number op=('*' | '/' | '%') b=number
      { $provider = new Op2LocalProviderFactory<>($a.provider, $b.provider,
            $op.text.equals("*") ? ExprArithmetic.INSTANCE.getMultiply()
            : $op.text.equals("/") ? ExprArithmetic.INSTANCE.getDivide()
            : ExprArithmetic.INSTANCE.getRemainder()); }
    | a=number op=('+' | '-') b=number
      { $provider = new Op2LocalProviderFactory<>($a.provider, $b.provider,
            $op.text.equals("+") ? ExprArithmetic.INSTANCE.getAdd()
            : ExprArithmetic.INSTANCE.getSubtract()); }
    | 'size'
      { $provider = new ConstantProviderFactory<>(ExprArithmetic.INSTANCE.getSize()); }
    | 'random.uniform(' a=number ',' b=number ')'
      { $provider = new Op2LocalProviderFactory<>($a.provider, $b.provider,
            ExprArithmetic.INSTANCE.getRandom()); }
    | NUMBER
      { $provider = new FixedLocalProviderFactory<>(Long.parseLong($NUMBER.text)); }
    ;

NUMBER : [0-9]+ ;
NSEQ : [ACGTNRYSWKMBDHVacgtnryswkmbdhv]+ ;
WS : [ \t\r\n]+ -> skip ;
