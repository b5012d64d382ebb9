package io.lorvivel.core

/**
 * A set of gene features, kept distinct and ordered by first point. The text form is the
 * features' text forms joined by `,`.
 */
data class GeneFeatures(val features: List<GeneFeature>) {
    constructor(feature: GeneFeature) : this(listOf(feature))

    /** The features of both, each once. */
    fun union(other: GeneFeatures) = of(features + other.features)

    fun encode(): String = features.joinToString(",") { GeneFeature.encode(it) }

    override fun toString() = encode()

    companion object {
        private fun of(features: List<GeneFeature>) =
            GeneFeatures(features.distinct().sortedWith(compareBy({ it.firstPoint }, { it.lastPoint })))

        /** Parses the text form of [encode]. */
        @JvmStatic
        fun parse(text: String): GeneFeatures = of(text.split(',').map { GeneFeature.parse(it) })
    }
}
