package com.fentatro.util;

/**
 * Something running whose progress can be polled, e.g. by {@link SmartProgressReporter}.
 * A Java interface so that Kotlin code can read both {@code progress} and {@code isFinished()}.
 */
public interface CanReportProgress {
    /** Share done, from 0 to 1; NaN when unknown. */
    double getProgress();

    boolean isFinished();
}
