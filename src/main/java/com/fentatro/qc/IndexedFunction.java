/*
 * Function applied to a value together with its integer index.
 */
package com.fentatro.qc;

public interface IndexedFunction<I, O> {
    O apply(int index, I i);
}
