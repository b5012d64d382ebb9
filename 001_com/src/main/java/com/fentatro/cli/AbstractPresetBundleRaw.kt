package com.fentatro.cli

import cc.redberry.pipe.OutputPort
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fentatro.search.Formats
import com.fentatro.search.ReportingOutputPort
import com.fentatro.util.Report
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

/**
 * A raw preset bundle, as read from the presets resource. The companion and the nested objects
 * hold the shared helpers that the commands reach through this name.
 */
interface AbstractPresetBundleRaw<T> {
    /** Name of the preset this one extends, if any. */
    val inheritFrom: String?

    companion object {
        /** The first [limit] elements of [port]. */
        fun <T : Any> limit(port: OutputPort<T>, limit: Long): ReportingOutputPort<T> = LimitedPort(port, limit)

        fun <T : Any> limitR(port: OutputPort<T>, limit: Long): ReportingOutputPort<T> = LimitedPort(port, limit)
    }

    /** Report output: text and JSON forms of a report, and writing them out. */
    object a {
        /** The text form of [report]; printed to stdout too when [print] is set. */
        fun a(report: Report, print: Boolean = true): String {
            val bytes = ByteArrayOutputStream()
            PrintStream(bytes, true, Charsets.UTF_8).use { report.writeReport(Formats(it, false)) }
            val text = bytes.toString(Charsets.UTF_8)
            if (print) kotlin.io.print(text)
            return text
        }

        /** The JSON form of [report], indented when [pretty] is set. */
        fun b(report: Report, pretty: Boolean = true): String =
            if (pretty) jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(report)
            else jacksonObjectMapper().writeValueAsString(report)

        fun b(file: Path, text: String) {
            Files.writeString(file, text)
        }
    }

    object limiter {
        fun <T : Any> limit(port: OutputPort<T>, limit: Long): ReportingOutputPort<T> = LimitedPort(port, limit)
    }

    object Ports {
        fun <T : Any> limit(port: OutputPort<T>, limit: Long): ReportingOutputPort<T> = LimitedPort(port, limit)
    }
}

/** Progress is the share of [limit] taken so far. */
private class LimitedPort<T : Any>(private val port: OutputPort<T>, private val limit: Long) : ReportingOutputPort<T> {
    private val taken = AtomicLong()

    @Volatile
    private var finished = false

    override fun take(): T? {
        if (taken.incrementAndGet() > limit) {
            finished = true
            return null
        }
        val value = port.take()
        if (value == null) finished = true
        return value
    }

    override fun getProgress(): Double = if (finished) 1.0 else minOf(taken.get(), limit).toDouble() / limit

    override fun isFinished(): Boolean = finished

    override fun close() {
        finished = true
        port.close()
    }
}
