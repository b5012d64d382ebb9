/*
 * Writes ranges as "|"-separated "name:start" entries, adding "+length" only when the length
 * exceeds 1.
 */
package com.fentatro.search

import com.fentatro.core.Range

data class RegionAnnotation(val schema: AnnotationSchema, val ranges: List<Pair<Range, Int>>) {
  fun toAnnotationString(): String {
    val p = TsvRowWriter(null)
    for ((range, i) in ranges) {
      if (p.builder.isNotEmpty()) p.builder.append("|")
      // When no name is found, the index itself is written, e.g. "2:10+4".
      val name = p.output?.regionsByIndex?.get(i)?.name ?: i.toString()
      p.builder.append(name).append(":").append(range.from.toString())
      if (range.length() > 1)
        p.builder.append("+").append(range.length().toString())
    }
    return p.toString()
  }
}
