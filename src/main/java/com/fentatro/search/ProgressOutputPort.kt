package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.util.CanReportProgress

/** A port that reports how far it has been read. */
interface ProgressOutputPort<T : Any> : OutputPort<T>, CanReportProgress
