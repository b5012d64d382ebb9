/*
 * Maps a TagInfo to its name as a plain function object.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagInfo

object TagInfoNameFunction : (TagInfo) -> CharSequence {
    override fun invoke(ti: TagInfo): CharSequence = ti.name
}
