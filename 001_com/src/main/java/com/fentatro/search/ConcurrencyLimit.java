package com.fentatro.search;

import java.util.concurrent.Semaphore;

public final class ConcurrencyLimit {
    public final Semaphore s;
    /**
     * Keeps the configured total, because the semaphore's available count drops as permits are
     * acquired.
     */
    final int permits;

    public ConcurrencyLimit(int permits) {
        this.s = new Semaphore(permits);
        this.permits = permits;
    }
}
