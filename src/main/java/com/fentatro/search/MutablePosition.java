package com.fentatro.search;

/**
 * Object supporting mutable Position parameter.
 */
public interface MutablePosition extends PositionHolder {
    /**
     * Set new position.
     */
    void setPosition(long position);
}
