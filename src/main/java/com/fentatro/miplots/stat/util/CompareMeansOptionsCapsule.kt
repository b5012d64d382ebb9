/*
 * Stores CompareMeansOptions as a data class, so instances with equal settings are equal and hash
 * alike.
 */
package com.fentatro.miplots.stat.util

data class CompareMeansOptionsCapsule(
    override val method: TestMethod,
    override val paired: Boolean,
    override val multipleGroupsMethod: TestMethod,
    override val pAdjustMethod: PValueCorrection.Method?,
    override val refGroup: RefGroup?
) : CompareMeansOptions {
    /**
     * Copies all five properties from another implementation.
     */
    constructor(oth: CompareMeansOptions) : this(
        oth.method, oth.paired, oth.multipleGroupsMethod, oth.pAdjustMethod, oth.refGroup
    )
}
