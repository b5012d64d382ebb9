/*
 * Builds a salted SHA-256 digest step by step from mixed values. The salt is fed in at
 * construction, followed by a separator, and fed in again just before digest(). The typed
 * overloads turn their value into UTF-8 or big-endian bytes and pass it to the byte-array or
 * ByteBuffer methods, where a null value hashes as the bytes of "null". Lists and maps are walked
 * through a per-element callback, with maps taken in key order, and a separator is added after the
 * last entry. Calls must come before digest(), because every add changes the shared MessageDigest
 * in call order.
 */
package com.valrevo.hash

import com.google.common.primitives.Longs
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import java.util.SortedMap
import java.util.TreeMap

class HashAggregator(
    salt: String,
    private val length: HashLength = Hash.DEFAULT_LENGTH
) {
    companion object {
        /**
         * Added after the salt, after each list or map, and after each Long, marking where those
         * values end in the digest input.
         */
        private val tokenSeparator: ByteArray = "|~~|".toByteArray(StandardCharsets.UTF_8)
    }

    private val NULL_BYTES: ByteArray = "null".toByteArray(StandardCharsets.UTF_8)
    /**
     * A single mutable digest is shared by all add calls, so the result depends on the exact
     * sequence of calls.
     */
    private val md: MessageDigest = MessageDigest.getInstance("SHA-256")
    private val saltBytes: ByteArray = salt.toByteArray(StandardCharsets.UTF_8)

    /**
     * Feeding the salt first means the same values under different salts give different digests.
     */
    init {
        md.update(saltBytes)
        addTokenSeparator()
    }

    fun add(v: HasHash?): HashAggregator = add(v?.objectHash())
    fun add(hash: Hash?): HashAggregator = add(hash?.bytes)
    fun add(url: URL): HashAggregator = add(url.toString())
    fun add(path: Path?): HashAggregator = add(path?.toString())
    /**
     * Copying into a TreeMap orders the entries by key, so the input map's iteration order does
     * not change the result.
     */
    fun addMapHasHash(map: Map<String, HasHash>): HashAggregator = addSortedMapHasHash(TreeMap(map))
    fun addSortedMapHasHash(map: SortedMap<String, HasHash>): HashAggregator = add(map) { add(it) }
    fun addMapString(map: Map<String, String>): HashAggregator = addSortedMapString(TreeMap(map))
    fun addSortedMapString(map: SortedMap<String, String>): HashAggregator = add(map) { add(it) }
    fun add(v: Boolean): HashAggregator = add(if (v) "1" else "0")

    /** first compute order independent (sorted hash values) hash and only then aggregate it */
    fun addUnordered(list: List<HasHash>): HashAggregator = addListHash(list.map { it.objectHash() }.sorted())
    fun addListHasHash(list: List<HasHash>): HashAggregator = add(list) { add(it) }
    fun addListString(list: List<String>): HashAggregator = add(list) { add(it) }
    fun addListPath(list: List<Path>): HashAggregator = add(list) { add(it) }
    fun addListHash(list: List<Hash>): HashAggregator = add(list) { add(it) }

    /**
     * Each element goes through eFun in list order, then one separator follows, so an empty list
     * adds only the separator.
     */
    fun <E> add(list: List<E>, eFun: HashAggregator.(E) -> Unit): HashAggregator {
        list.forEach { this.eFun(it) }
        addTokenSeparator()
        return this
    }

    /**
     * Each key's UTF-8 bytes are followed by whatever vFun adds for that key's value.
     */
    fun <V> add(map: SortedMap<String, V>, vFun: HashAggregator.(V) -> Unit): HashAggregator {
        for ((k, v) in map) {
            add(k)
            this.vFun(v)
        }
        addTokenSeparator()
        return this
    }

    fun addTokenSeparator() {
        md.update(tokenSeparator)
    }

    fun addNull(): HashAggregator {
        md.update(NULL_BYTES)
        return this
    }

    fun add(str: String?): HashAggregator = add(str?.toByteArray(StandardCharsets.UTF_8))

    fun add(buf: ByteBuffer?): HashAggregator {
        if (buf != null) md.update(buf) else addNull()
        return this
    }

    fun add(buf: ByteArray?): HashAggregator {
        if (buf != null) md.update(buf) else addNull()
        return this
    }

    fun add(buf: ByteArray, offset: Int, len: Int): HashAggregator {
        md.update(buf, offset, len)
        return this
    }

    /**
     * Widening to Long makes add(5) and add(5L) feed the same 8 bytes.
     */
    fun add(v: Int): HashAggregator = add(v.toLong())

    fun add(v: Long): HashAggregator {
        // Longs.toByteArray gives 8 big-endian bytes, so 1 becomes seven zero bytes and then 0x01,
        // followed by the separator.
        md.update(Longs.toByteArray(v))
        addTokenSeparator()
        return this
    }

    fun digest(): Hash {
        // The salt is added again here, so it wraps all the value bytes at both ends before the
        // configured length goes to Hash.hDigest.
        md.update(saltBytes)
        return Hash.hDigest(md, length)
    }
}
