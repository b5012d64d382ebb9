package com.fentatro.util;

/**
 * Progress together with the name of the stage it belongs to; the stage may change as the work
 * goes on.
 */
public interface CanReportProgressAndStage extends CanReportProgress {
    String getStage();
}
