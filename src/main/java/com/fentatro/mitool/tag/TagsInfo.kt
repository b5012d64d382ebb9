package com.fentatro.mitool.tag

import com.fentatro.app.ValidationException
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

/**
 * The tag layout of a .mic file: its tags in tuple order (the tag at position i has index i), and
 * how the records are sorted.
 *
 * @param sortingLevel records are grouped by the values of the first sortingLevel tags; 0 when
 * they are in no order
 * @param sorted whether records are ordered by the values of those tags
 * @param sortedHierarchically whether the grouping is nested, tag by tag, so records are grouped by
 * every shorter prefix of those tags as well
 * @param hashSorted whether the grouping comes from sorting by hash of the values
 */
@DataClass(serializer = TagsInfo.SerializerImpl::class)
data class TagsInfo(
    val sortingLevel: Int,
    val tags: List<TagInfo>,
    val sorted: Boolean = false,
    val sortedHierarchically: Boolean = true,
    val hashSorted: Boolean = false
) : List<TagInfo> by tags {
    constructor(sortingLevel: Int, vararg tags: TagInfo) : this(sortingLevel, tags.asList())

    /** The tag with this name; ValidationException if there is none. */
    operator fun get(name: String): TagInfo =
        getOptional(name)
            ?: throw ValidationException("Tag $name not found, available tags: ${tags.joinToString(", ") { it.name }}")

    /** The tag with this name, or null. */
    fun getOptional(name: String): TagInfo? = tags.firstOrNull { it.name == name }

    /** The tags of this type, in layout order. */
    fun allTagsOfType(type: TagType): List<TagInfo> = tags.filter { it.type == type }

    fun hasTagsWithType(type: TagType): Boolean = tags.any { it.type == type }

    /**
     * The number of leading tags up to the last tag of this type, i.e. the depth of the hierarchy at
     * which records are told apart by that type (e.g. 2 for Molecule in CELL, UMI, R1); 0 if the
     * type has no tags.
     */
    fun getDepthFor(type: TagType): Int = tags.indexOfLast { it.type == type } + 1

    /** Sorting state, then the number of tags and each tag. */
    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            value as TagsInfo
            output.writeInt(value.sortingLevel)
            output.writeBoolean(value.sorted)
            output.writeBoolean(value.sortedHierarchically)
            output.writeBoolean(value.hashSorted)
            output.writeInt(value.tags.size)
            for (tag in value.tags)
                output.writeObject(tag)
        }

        override fun read(input: MicDataInput): Any {
            val sortingLevel = input.readInt()
            val sorted = input.readBoolean()
            val sortedHierarchically = input.readBoolean()
            val hashSorted = input.readBoolean()
            val tags = List(input.readInt()) {
                input.readObject(TagInfo::class.java)
                    ?: throw IllegalStateException("Error on read ${TagInfo::class}, expected not null, but was null")
            }
            return TagsInfo(sortingLevel, tags, sorted, sortedHierarchically, hashSorted)
        }
    }
}
