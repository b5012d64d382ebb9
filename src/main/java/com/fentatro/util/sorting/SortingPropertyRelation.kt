package com.fentatro.util.sorting

/**
 * How one sort key (this) relates to another (the other) in [SortingProperty.relationTo].
 */
enum class SortingPropertyRelation {
    /** Unrelated: sorting by the other says nothing about groups of this one. */
    None,

    /** Both keys group and order objects in the same way. */
    Equal,

    /** Sorting by the other keeps objects with equal values of this key together. */
    Necessary
}
