/*
 * Holds the timings, byte sizes and object, block and op counts of one run and renders them as a
 * multi-line text report. The constructor hands wall-clock time and the counts to
 * OperationStatistics and keeps the timings and sizes itself. toString combines both sets, using
 * inherited fields such as objects, blocks and concurrency, to derive per-object sizes, the
 * compression ratio and several throughputs.
 */
package com.fentatro.search;

import com.fentatro.util.FormatUtils;

public final class SerdeStatistics extends OperationStatistics {
    /**
     * All treated as nanoseconds: toString formats them with nanoTimeToString and divides some by
     * 1_000_000 to get milliseconds.
     */
    private long cpuTime, serializationTime, checksumTime, compressionTime, ioDelayTime, userWaitTime;
    /**
     * Byte count before compression; it is the denominator of the reported compression percentage.
     */
    private long uncompressedSize;
    private long compressedSize;
    /**
     * Added after CPU and IO time are split across the concurrency level, so it is never divided
     * itself.
     */
    private long concurrencyOverhead;

    public SerdeStatistics(long wallClockTime, long cpuTime, long serializationTime,
                              long checksumTime, long compressionTime, long ioDelayTime, long userWaitTime,
                              long uncompressedSize, long concurrencyOverhead, long compressedSize,
                              long blocks, long objects, int processingOps,
                              int ioOps, int pendingWrites, int pendingDeserializations) {
        // Callers must mind argument order: concurrencyOverhead comes before compressedSize here,
        // unlike the field declarations.
        super(wallClockTime, blocks, objects, processingOps, ioOps, pendingWrites, pendingDeserializations);
        this.cpuTime = cpuTime;
        this.serializationTime = serializationTime;
        this.checksumTime = checksumTime;
        this.compressionTime = compressionTime;
        this.ioDelayTime = ioDelayTime;
        this.userWaitTime = userWaitTime;
        this.concurrencyOverhead = concurrencyOverhead;
        this.uncompressedSize = uncompressedSize;
        this.compressedSize = compressedSize;
    }

    /** Average uncompressed object size, or -1 if no objects were processed. */
    public final long getAverageObjectSize() {
        // Integer division truncates, so 1000 bytes over 3 objects gives 333.
        return objects == 0 ? -1 : uncompressedSize / objects;
    }

    /**
     * Each speed line scales bytes by 1000 and uses nanoseconds divided by 1_000_000
     * (milliseconds) as the divisor, giving bytes per second. For example, 5_000_000 compressed
     * bytes with 2_000_000_000 ns of IO delay give 5_000_000_000 / 2000 = 2_500_000 bytes/s.
     */
    @Override
    public final String toString() {
        // CPU time and IO delay spread over the concurrency level, plus overhead
        long concurrencyAdjustedTime = (cpuTime + ioDelayTime) / concurrency + concurrencyOverhead;
        // Serialization, checksum and compression shares are percentages of total CPU time. For
        // the concurrency-adjusted speed, 8 s CPU plus 4 s IO at concurrency 4, plus 0.5 s
        // overhead, gives 3.5 s, which becomes a divisor of 3500 ms.
        return "Wall clock time: " + FormatUtils.nanoTimeToString(wallClockTime) + "\n"
                + "Total CPU time: " + FormatUtils.nanoTimeToString(cpuTime) + "\n"
                + "User wait time: " + FormatUtils.nanoTimeToString(userWaitTime) + "\n"
                + "Serialization time: " + FormatUtils.nanoTimeToString(serializationTime)
                + " (" + FormatUtils.percent(serializationTime, cpuTime) + ")" + "\n"
                + "Checksum calculation time: " + FormatUtils.nanoTimeToString(checksumTime)
                + " (" + FormatUtils.percent(checksumTime, cpuTime) + ")" + "\n"
                + "Compression time: " + FormatUtils.nanoTimeToString(compressionTime)
                + " (" + FormatUtils.percent(compressionTime, cpuTime) + ")" + "\n"
                + "Total IO delay: " + FormatUtils.nanoTimeToString(ioDelayTime) + "\n"
                + "Concurrency overhead: " + FormatUtils.nanoTimeToString(concurrencyOverhead) + "\n"
                + "Uncompressed size: " + FormatUtils.bytesToString(uncompressedSize) + " (~" + FormatUtils.bytesToStringDiv(uncompressedSize, objects) + " per object" + ")\n"
                + "Output size: " + FormatUtils.bytesToString(compressedSize) + " (~" + FormatUtils.bytesToStringDiv(compressedSize, objects) + " per object" + "; compression = " + FormatUtils.percent(compressedSize, uncompressedSize) + ")\n"
                + "IO speed: " + FormatUtils.bytesToStringDiv(1_000L * compressedSize, this.ioDelayTime / 1_000_000) + "/s\n"
                + "Concurrency adjusted uncompressed speed: " + FormatUtils.bytesToStringDiv(1_000L * uncompressedSize, concurrencyAdjustedTime / 1_000_000) + "/s\n"
                + "Actual uncompressed speed: " + FormatUtils.bytesToStringDiv(1_000L * uncompressedSize, wallClockTime / 1_000_000) + "/s\n"
                + "Actual speed: " + FormatUtils.bytesToStringDiv(1_000L * compressedSize, wallClockTime / 1_000_000) + "/s\n"
                + "Objects: " + objects + "\n"
                + "Average object size uncompressed: " + FormatUtils.bytesToStringDiv(uncompressedSize, objects) + "\n"
                + "Average object size compressed: " + FormatUtils.bytesToStringDiv(compressedSize, objects) + "\n"
                + "Blocks: " + blocks + " (~" + FormatUtils.bytesToStringDiv(compressedSize, blocks) + " each" + ")\n"
                + "Ongoing and pending ops (Serde / IO / Pending): " + processingOps + " / " + ioOps + " / " + pendingOps;
    }
}
