/*
 * Same mapping as TagInfoNameFunction: a TagInfo to its name.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagInfo

object TagNameFunction : (TagInfo) -> CharSequence {
    override fun invoke(ti: TagInfo): CharSequence = ti.name
}
