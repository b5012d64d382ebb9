package com.fentatro.mitool.tag

/** Kind of value a tag holds. */
enum class TagValueType {
    SequenceAndQuality,
    Sequence,
    NonSequence;

    /**
     * The value type of the tag's key (what records are grouped by): a sequence with quality is
     * keyed by its sequence alone, the others by themselves.
     */
    val keyType: TagValueType
        get() = if (this == SequenceAndQuality) Sequence else this

    /** Short name of the value type in tag signatures: SQ, S or N. */
    val shortString: String
        get() = when (this) {
            SequenceAndQuality -> "SQ"
            Sequence -> "S"
            NonSequence -> "N"
        }
}
