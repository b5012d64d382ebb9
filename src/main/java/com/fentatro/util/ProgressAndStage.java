package com.fentatro.util;

/**
 * Mutable progress holder for a job that goes through named stages. The progress is either a
 * value set here or, after {@link #delegate}, read live from another reporter. The job is finished
 * only once {@link #finish()} is called; a finished delegate just ends its stage.
 * <p>
 * Written in Java so that Kotlin callers may use both the property and the accessor forms
 * ({@code stage = x} and {@code setStage(x)}, {@code isFinished} and {@code isFinished()}).
 */
public final class ProgressAndStage implements CanReportProgressAndStage {
    private volatile String stage;
    private volatile double progress;
    private volatile CanReportProgress delegate;
    private volatile boolean finished;

    /** Starts with unknown (NaN) progress. */
    public ProgressAndStage(String stage) {
        this(stage, Double.NaN);
    }

    public ProgressAndStage(String stage, double progress) {
        this.stage = stage;
        this.progress = progress;
    }

    @Override
    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    @Override
    public double getProgress() {
        CanReportProgress d = delegate;
        return d != null ? d.getProgress() : progress;
    }

    /** Sets the value directly; this drops any delegate. */
    public void setProgress(double progress) {
        this.delegate = null;
        this.progress = progress;
    }

    /** From now on the progress is read from the given reporter. */
    public void delegate(CanReportProgress delegate) {
        this.delegate = delegate;
    }

    /** Starts a new stage whose progress is read from the given reporter. */
    public void delegate(String stage, CanReportProgress delegate) {
        this.stage = stage;
        this.delegate = delegate;
    }

    /** Stops reading the delegate; the progress is the last value set here again. */
    public void unDelegate() {
        this.delegate = null;
    }

    public void finish() {
        this.delegate = null;
        this.progress = 1.0;
        this.finished = true;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }
}
