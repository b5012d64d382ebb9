/*
 * Self-typed collection contract: named upstream collections, byte payloads per step, and raw or
 * JSON views.
 */
package com.fentatro.search

import com.fasterxml.jackson.databind.JsonNode

interface RecordCollection<D, T : RecordCollection<D, T>> {
  val upstreamCollections: List<Pair<String, T>>
  val dataMap: LinkedHashMap<String, MutableList<ByteArray>>

  fun asTree(): JsonNode

  fun getBytes(step: String): List<ByteArray>

  fun getTrees(step: String): List<JsonNode>

  class IntBufferCache {
    private var buffer: IntArray? = null

    // Reallocates only when size exceeds the held array, so holding 8 then asking 5 returns the
    // 8-slot array with its old contents.
    fun ensureCapacity(size: Int): IntArray {
      val current = buffer
      if (current != null && size <= current.size) {
        return current
      }

      val buf = IntArray(size)
      this.buffer = buf
      return buf
    }
  }
}
