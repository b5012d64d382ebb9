package com.fentatro.search

import com.google.common.io.BaseEncoding
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID

/*
 * Senders of the usage statistics of LicenseManager.StatsThread: HTTP first, DNS when HTTP fails.
 * Both are skipped when MI_STAT_DISABLE is set (LicenseManager.isStatDisabled).
 */

/** POSTs one JSON event to [url] (HTTPS, with the CA settings of [HttpsConnector]), tagged with the licence's [metricIdentifier]. */
class HttpStatSender(private val url: URL, private val metricIdentifier: String) {
    /** True when the server answered 2xx. */
    @Throws(IOException::class)
    fun send(json: String): Boolean {
        val connection = HttpsConnector.openConnection(url, 1)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-MI-Client", metricIdentifier)
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            return connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Sends one event as DNS lookups under [domain]: the identifier and the JSON, base32-encoded, cut
 * into labels, each name `<labels>.<part>-<parts>.<message id>.<domain>`. The lookups carry the
 * data; their answers only show that the name server was reached.
 */
class DnsStatSender(private val domain: String, private val metricIdentifier: String) {
    /** True when every lookup got an answer. */
    fun send(json: String): Boolean {
        val data = BaseEncoding.base32Hex().omitPadding().lowerCase()
            .encode("$metricIdentifier\n$json".toByteArray(Charsets.UTF_8))
        val parts = data.chunked(LABEL * LABELS_PER_NAME)
        val messageId = UUID.randomUUID().toString().substring(0, 8)
        return parts.withIndex().all { (i, part) ->
            val name = part.chunked(LABEL).joinToString(".") + ".$i-${parts.size}.$messageId.$domain"
            try {
                InetAddress.getByName(name)
                true
            } catch (e: UnknownHostException) {
                false
            }
        }
    }

    private companion object {
        const val LABEL = 60
        const val LABELS_PER_NAME = 3
    }
}
