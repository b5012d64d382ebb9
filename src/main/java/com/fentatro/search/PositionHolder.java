package com.fentatro.search;

/**
 * Object with an input position.
 */
public interface PositionHolder {
    /**
     * Get holder input position.
     */
    long getPosition();
}
