/*
 * Function object returning a tag type's name as a character sequence.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.tag.TagType

object GroupingTagTypeName : (TagType) -> CharSequence {
    override fun invoke(tagType: TagType): CharSequence = tagType.name
}
