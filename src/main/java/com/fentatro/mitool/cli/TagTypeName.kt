/*
 * Maps a tag type to its name, which fits the transform of joinToString.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.tag.TagType

internal object TagTypeName : (TagType) -> CharSequence {
    override fun invoke(t: TagType) = t.name
}
