/*
 * Marker interface: a PatternToken over sequence type S that adds no members.
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.Sequence;

public interface SequenceNumberProvider<S extends Sequence<S>> extends PatternToken<S> {

}
