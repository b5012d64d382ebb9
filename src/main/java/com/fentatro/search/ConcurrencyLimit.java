/*
 * Pairs a Semaphore with the permit count it was built with, which stays fixed while acquires
 * change availability.
 */
package com.fentatro.search;

import java.util.concurrent.Semaphore;

public final class ConcurrencyLimit {
    public final Semaphore semaphore;
    final int permits;

    public ConcurrencyLimit(int permits) {
        this.semaphore = new Semaphore(permits);
        this.permits = permits;
    }
}
