package com.fentatro.mitool.repertoire.container

/**
 * Region numbering scheme of a parent; read by name from the parent-regions overlay and
 * stored by ordinal in containers, so the order is part of the format.
 */
@Suppress("EnumEntryName")
enum class Scheme {
    /** No regions. */
    none,

    /** FR/CDR partition: regions must be contiguous. */
    vdj
}
