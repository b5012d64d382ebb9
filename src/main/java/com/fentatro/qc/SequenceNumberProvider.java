package com.fentatro.qc;

public interface SequenceNumberProvider extends PatternToken {

}
