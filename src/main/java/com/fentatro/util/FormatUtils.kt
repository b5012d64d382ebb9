package com.fentatro.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Human-readable numbers for reports and logs. */
object FormatUtils {
    /** Up to two decimals, with a dot whatever the locale: 12.5, 0.33, 7. Not thread-safe. */
    @JvmField
    val PERCENT_FORMAT = twoDecimals()

    /** a as a percent of b, e.g. "12.5%"; a zero b gives "NaN%" (or "∞%"). */
    @JvmStatic
    fun percent(a: Long, b: Long): String = percent(a.toDouble(), b.toDouble())

    @JvmStatic
    fun percent(a: Long, b: Double): String = percent(a.toDouble(), b)

    private fun percent(a: Double, b: Double): String = twoDecimals().format(100.0 * a / b) + "%"

    /**
     * A duration: "850ns", "12.35us", "3.2ms", "4.05s" below a minute, then whole seconds as
     * "2m 3s" or "1h 0m 12s".
     */
    @JvmStatic
    fun nanoTimeToString(ns: Long): String = when {
        ns < 1_000L -> "${ns}ns"
        ns < 1_000_000L -> twoDecimals().format(ns / 1e3) + "us"
        ns < 1_000_000_000L -> twoDecimals().format(ns / 1e6) + "ms"
        ns < 60_000_000_000L -> twoDecimals().format(ns / 1e9) + "s"
        else -> {
            val seconds = ns / 1_000_000_000L
            val h = seconds / 3600
            val m = seconds % 3600 / 60
            val s = seconds % 60
            if (h == 0L) "${m}m ${s}s" else "${h}h ${m}m ${s}s"
        }
    }

    /** A size in bytes with binary units: "512B", "1.5KiB", "3.21GiB". */
    @JvmStatic
    fun bytesToString(bytes: Long): String {
        if (Math.abs(bytes) < 1024) return "${bytes}B"
        var value = bytes.toDouble()
        var unit = 0
        while (Math.abs(value) >= 1024 && unit < UNITS.size) {
            value /= 1024
            unit++
        }
        return twoDecimals().format(value) + UNITS[unit - 1]
    }

    /** bytesToString(a / b), for sizes per object or per second; a zero b gives "NaN". */
    @JvmStatic
    fun bytesToStringDiv(a: Long, b: Long): String =
        if (b == 0L) "NaN" else bytesToString(a / b)

    /** A new format per call: DecimalFormat is not thread-safe, and the progress thread uses these. */
    private fun twoDecimals() = DecimalFormat("0.##", DecimalFormatSymbols(Locale.ROOT))

    private val UNITS = arrayOf("KiB", "MiB", "GiB", "TiB", "PiB", "EiB")
}
