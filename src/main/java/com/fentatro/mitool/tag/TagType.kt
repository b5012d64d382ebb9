package com.fentatro.mitool.tag

/**
 * Kind of a tag. The declaration order is the tag hierarchy: tags are laid out (and sorted) by type
 * in this order, so Technical tags come last.
 *
 * @param namePattern the tag names that get this type when the type is inferred from the name
 */
enum class TagType(private val namePattern: Regex?) {
    Sample(Regex("SAMPLE\\d*")),
    Cell(Regex("CELL\\d*")),
    Molecule(Regex("UMI\\d*")),
    Targets(Regex("R\\d+")),
    Technical(null);

    companion object {
        /** The type with this name, ignoring case (e.g. "cell"), or null. */
        fun fromName(name: String): TagType? = values().firstOrNull { it.name.equals(name, ignoreCase = true) }

        /** Same as [fromName]. */
        fun parse(name: String): TagType? = fromName(name)

        /** Same as [fromName]. */
        fun fromStringOrNull(name: String): TagType? = fromName(name)

        /**
         * The type a tag gets from its name: SAMPLE, CELL, UMI (each optionally numbered, e.g.
         * CELL2) and R1, R2, ... for reads; null for any other name.
         */
        fun findByName(tagName: String): TagType? =
            values().firstOrNull { it.namePattern?.matches(tagName) == true }
    }
}
