package com.fentatro.search;

/**
 * Counters of a block-wise (de)serialization run, the base of {@link SerdeStatistics}: time,
 * blocks and objects done, and the operations in progress when taken.
 */
public class OperationStatistics {
    protected final long wallClockTime;
    protected final long blocks;
    protected final long objects;
    protected final int processingOps;
    protected final int ioOps;
    /** Writes and deserializations waiting. */
    protected final int pendingOps;
    /** Operations running at once (processing plus IO), at least 1. */
    protected final int concurrency;

    public OperationStatistics(long wallClockTime, long blocks, long objects, int processingOps,
                               int ioOps, int pendingWrites, int pendingDeserializations) {
        this.wallClockTime = wallClockTime;
        this.blocks = blocks;
        this.objects = objects;
        this.processingOps = processingOps;
        this.ioOps = ioOps;
        this.pendingOps = pendingWrites + pendingDeserializations;
        this.concurrency = Math.max(1, processingOps + ioOps);
    }
}
