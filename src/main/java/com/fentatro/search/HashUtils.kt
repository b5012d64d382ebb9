package com.fentatro.search

/** A database sequence ([content]) with the indexes of the rows that carry it ([bIndexes]). */
class HashUtils(val content: String, val bIndexes: List<Int>) {
    /** A proxy given in the environment (`HTTP_PROXY` and the like), as host and port. */
    class ProxyConfig(val host: String, val port: Int) {
        /** Sets the JVM's `<protocol>.proxyHost` and `<protocol>.proxyPort`, e.g. for "https". */
        fun fixFor(protocol: String) {
            System.setProperty("$protocol.proxyHost", host)
            System.setProperty("$protocol.proxyPort", port.toString())
        }

        override fun toString() = "$host:$port"
    }

    /** Helpers of the licence start: proxy settings, reading responses, salted hashes for usage statistics. */
    companion object {
        /** The first of the environment variables [names] (or its lower-case form) that holds a value. */
        @JvmStatic
        fun findProxy(vararg names: String): String? = names.firstNotNullOfOrNull { name ->
            (System.getenv(name) ?: System.getenv(name.lowercase()))?.takeIf { it.isNotBlank() }
        }

        /**
         * Host and port of a proxy setting such as `http://proxy:3128` or `proxy:3128`; without a
         * port, 443 for an https URL and 80 otherwise.
         */
        @JvmStatic
        fun parseProxy(value: String): ProxyConfig {
            val text = value.trim()
            val uri = java.net.URI(if ("://" in text) text else "http://$text")
            val host = uri.host ?: throw IllegalArgumentException("No host in the proxy setting: $value")
            val port = if (uri.port != -1) uri.port else if (uri.scheme.equals("https", true)) 443 else 80
            return ProxyConfig(host, port)
        }

        /** All bytes left in [stream]; none for a null stream (a response without a body). */
        @JvmStatic
        @Throws(java.io.IOException::class)
        fun readAll(stream: java.io.InputStream?): ByteArray = stream?.readAllBytes() ?: ByteArray(0)

        /** Base64 SHA-256 of [salt] and [value], so the value itself is never sent; null for null. */
        @JvmStatic
        fun hashString(value: String?, salt: String): String? =
            value?.let { v -> saltedHash(salt) { update(v.toByteArray(Charsets.UTF_8)) } }

        /** Salted hash of [values] in their order. */
        @JvmStatic
        fun hashStrings(values: List<String>, salt: String): String = saltedHash(salt) {
            values.forEach { update(it.toByteArray(Charsets.UTF_8)); update(0) }
        }

        /** Salted hash of a file's size and its first MiB: tells inputs apart without reading whole sequencing files. */
        @JvmStatic
        @Throws(java.io.IOException::class)
        fun hashFile(file: java.nio.file.Path, salt: String): String = saltedHash(salt) {
            update(java.nio.file.Files.size(file).toString().toByteArray(Charsets.UTF_8))
            java.nio.file.Files.newInputStream(file).use { update(it.readNBytes(1 shl 20)) }
        }

        /** Salted hash of the content hashes of [files] in their order. */
        @JvmStatic
        @Throws(java.io.IOException::class)
        fun hashPaths(files: List<java.nio.file.Path>, salt: String): String = hashStrings(files.map { hashFile(it, salt) }, salt)

        private inline fun saltedHash(salt: String, feed: java.security.MessageDigest.() -> Unit): String {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            digest.update(salt.toByteArray(Charsets.UTF_8))
            digest.feed()
            return java.util.Base64.getEncoder().encodeToString(digest.digest())
        }
    }
}
