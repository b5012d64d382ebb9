/*
 * Formats a TagInfo as name(type), using the value type's short string.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagInfo

object TagSignatureFunction : (TagInfo) -> CharSequence {

    override fun invoke(ti: TagInfo): CharSequence =
        "${ti.name}(${ti.valueType.shortString})"
}
