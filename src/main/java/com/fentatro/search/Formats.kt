package com.fentatro.search

import java.io.PrintStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Writer of text reports ([com.fentatro.util.Report.writeReport]). Each call writes whole lines:
 * a field as "key: value", a count as "key: value (12.5%)" with its share of a total, and plain
 * lines and titles as given. A [nested] writer indents its lines by two more spaces.
 *
 * Several names do the same thing (add/row/put/addValue/addLine/writeField/printField write a
 * field; addCount/addRow/writePercent/printPercent a count; line/writeLine/printLine and the
 * title forms a line), because the report classes were written against differently named
 * writers.
 *
 * [flush] flushes the stream after every line, so that a report on the console shows up at once
 * among the progress lines on stderr.
 */
class Formats private constructor(
    private val out: PrintStream,
    private val flush: Boolean,
    private val indent: String
) {
    constructor(out: PrintStream, flush: Boolean) : this(out, flush, "")

    /** A writer to the same stream whose lines are indented by two more spaces. */
    fun nested(): Formats = Formats(out, flush, "$indent  ")

    fun add(key: String, value: Any?) = field(key, value)
    fun row(key: String, value: Any?) = field(key, value)
    fun put(key: String, value: Any?) = field(key, value)
    fun addValue(key: String, value: Any?) = field(key, value)
    fun addLine(key: String, value: Any?) = field(key, value)
    fun writeField(key: String, value: Any?) = field(key, value)
    fun printField(key: String, value: Any?) = field(key, value)

    fun add(key: String, value: Number, total: Number) = count(key, value, total)
    fun row(key: String, value: Number, total: Number) = count(key, value, total)
    fun addCount(key: String, value: Number, total: Number) = count(key, value, total)
    fun addRow(key: String, value: Number, total: Number) = count(key, value, total)
    fun writePercent(key: String, value: Number, total: Number) = count(key, value, total)
    fun printPercent(key: String, value: Number, total: Number) = count(key, value, total)

    fun line(text: String) = println(text)
    fun writeLine(text: String) = println(text)
    fun printLine(text: String) = println(text)
    fun header(text: String) = println(text)
    fun addHeader(text: String) = println(text)
    fun addTitle(text: String) = println(text)
    fun section(text: String) = println(text)

    /** Writes text that may span several lines, ending it with a line break if it has none. */
    fun writeText(text: String) = println(text.removeSuffix("\n"))

    private fun field(key: String, value: Any?) = println("$key: $value")

    private fun count(key: String, value: Number, total: Number) =
        println("$key: $value (${percentFormat.format(100.0 * value.toDouble() / total.toDouble())}%)")

    /** Prints the text with the indent before each of its non-empty lines. */
    private fun println(text: String) {
        if (indent.isEmpty())
            out.println(text)
        else
            out.println(text.split('\n').joinToString("\n") { if (it.isEmpty()) it else indent + it })
        if (flush) out.flush()
    }

    companion object {
        /** Writes to System.out, flushing every line. */
        @JvmField
        val STDOUT = Formats(System.out, true)

        /** Up to two decimals, with a dot whatever the locale. */
        @JvmField
        val decimalFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.ROOT))

        /** Format of percent figures (the number only, without "%"). */
        @JvmField
        val percentFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.ROOT))
    }
}
