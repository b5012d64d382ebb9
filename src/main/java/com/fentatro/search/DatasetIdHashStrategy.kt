package com.fentatro.search

import com.fentatro.valrevo.trees.CloneWithDatasetId

/**
 * Hashes and groups clones by dataset id: hashCode is the id's hash and property is the id itself.
 * Input that is not a CloneWithDatasetId throws ClassCastException.
 */
class DatasetIdHashStrategy(override val propertyComparator: Comparator<String>) : HashStrategy {
    override fun hashCode(entity: Any): Int {
        return (entity as CloneWithDatasetId).datasetId().hashCode()
    }

    override fun property(entity: Any): Any? {
        return (entity as CloneWithDatasetId).datasetId()
    }
}
