/*
 * Returns a map entry's LinkedHashSet key, leaving the value unread.
 */
package com.fentatro.search

object KeySetFunction : (Map.Entry<LinkedHashSet<*>, *>) -> LinkedHashSet<*> {
    override fun invoke(entry: Map.Entry<LinkedHashSet<*>, *>): LinkedHashSet<*> = entry.key
}
