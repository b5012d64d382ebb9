package io.lorvivel.core

/** The part of a gene from [begin] (inclusive) to [end] (exclusive). */
data class ReferenceRange(val begin: ReferencePoint, val end: ReferencePoint)

/**
 * A region of a gene between reference points, or a composite of several such regions read in
 * order (e.g. a transcript that skips an intron). Adjacent regions are joined into one.
 * The text form is a feature name (`CDR3`), `Begin:End` with points (`FR3Begin:CDR3Begin-3`),
 * or such parts joined by `+`.
 */
class GeneFeature(regions: List<ReferenceRange>) : Comparable<GeneFeature> {
    val regions: List<ReferenceRange> = joinAdjacent(regions)

    /** By the regions in order: first by begin point, then by end point; a prefix sorts first. */
    override fun compareTo(other: GeneFeature): Int {
        for (i in 0 until minOf(regions.size, other.regions.size)) {
            val c = compareValuesBy(regions[i], other.regions[i], { it.begin }, { it.end })
            if (c != 0) return c
        }
        return regions.size.compareTo(other.regions.size)
    }

    constructor(begin: ReferencePoint, end: ReferencePoint) : this(listOf(ReferenceRange(begin, end)))

    /** The features' regions, read one after another. */
    constructor(vararg features: GeneFeature) : this(features.flatMap { it.regions })

    val isComposite: Boolean get() = regions.size > 1

    val firstPoint: ReferencePoint get() = regions.first().begin

    val lastPoint: ReferencePoint get() = regions.last().end

    /** The gene type of all points, or null for a feature spanning several genes (e.g. CDR3). */
    val geneType: GeneType?
        get() = regions.flatMap { listOf(it.begin.geneType, it.end.geneType) }.distinct().singleOrNull()

    override fun equals(other: Any?) = other is GeneFeature && other.regions == regions

    override fun hashCode() = regions.hashCode()

    override fun toString() = encode(this)

    companion object {
        @JvmField val V5UTR = GeneFeature(ReferencePoint.UTR5Begin, ReferencePoint.L1Begin)
        @JvmField val L1 = GeneFeature(ReferencePoint.L1Begin, ReferencePoint.L1End)
        @JvmField val VIntron = GeneFeature(ReferencePoint.L1End, ReferencePoint.L2Begin)
        @JvmField val L2 = GeneFeature(ReferencePoint.L2Begin, ReferencePoint.FR1Begin)
        @JvmField val FR1 = GeneFeature(ReferencePoint.FR1Begin, ReferencePoint.CDR1Begin)
        @JvmField val CDR1 = GeneFeature(ReferencePoint.CDR1Begin, ReferencePoint.FR2Begin)
        @JvmField val FR2 = GeneFeature(ReferencePoint.FR2Begin, ReferencePoint.CDR2Begin)
        @JvmField val CDR2 = GeneFeature(ReferencePoint.CDR2Begin, ReferencePoint.FR3Begin)
        @JvmField val FR3 = GeneFeature(ReferencePoint.FR3Begin, ReferencePoint.CDR3Begin)
        @JvmField val CDR3 = GeneFeature(ReferencePoint.CDR3Begin, ReferencePoint.CDR3End)
        @JvmField val FR4 = GeneFeature(ReferencePoint.CDR3End, ReferencePoint.FR4End)
        @JvmField val VRegion = GeneFeature(ReferencePoint.FR1Begin, ReferencePoint.VEnd)
        @JvmField val VGene = GeneFeature(ReferencePoint.UTR5Begin, ReferencePoint.VEnd)
        @JvmField val VTranscript = GeneFeature(V5UTR, L1, GeneFeature(ReferencePoint.L2Begin, ReferencePoint.VEnd))
        @JvmField val DRegion = GeneFeature(ReferencePoint.DBegin, ReferencePoint.DEnd)
        @JvmField val JRegion = GeneFeature(ReferencePoint.JBegin, ReferencePoint.FR4End)
        @JvmField val CExon1 = GeneFeature(ReferencePoint.CBegin, ReferencePoint.CExon1End)
        @JvmField val CRegion = GeneFeature(ReferencePoint.CBegin, ReferencePoint.CEnd)
        /** FR4 without its last base, which belongs to the codon split with the C gene. */
        @JvmField val FR4InFrame = GeneFeature(ReferencePoint.CDR3End, ReferencePoint.FR4End.move(-1))
        @JvmField val VDJunction = GeneFeature(ReferencePoint.VEnd, ReferencePoint.DBegin)
        @JvmField val DCDR3Part = GeneFeature(ReferencePoint.DBegin, ReferencePoint.DEnd)
        @JvmField val DJJunction = GeneFeature(ReferencePoint.DEnd, ReferencePoint.JBegin)

        /** The translated parts of a transcript: the leader L1, then from L2 to the end of C. */
        private val codingRanges = listOf(
            ReferenceRange(ReferencePoint.L1Begin, ReferencePoint.L1End),
            ReferenceRange(ReferencePoint.L2Begin, ReferencePoint.CEnd)
        )

        /** The part of [feature] that codes for protein, or null when none does (e.g. V5UTR). */
        @JvmStatic
        fun getCodingGeneFeature(feature: GeneFeature): GeneFeature? {
            val parts = feature.regions.flatMap { r ->
                codingRanges.mapNotNull { c ->
                    val begin = maxOf(r.begin, c.begin)
                    val end = minOf(r.end, c.end)
                    if (begin < end) ReferenceRange(begin, end) else null
                }
            }
            return if (parts.isEmpty()) null else GeneFeature(parts)
        }

        private val named: Map<String, GeneFeature> = linkedMapOf(
            "V5UTR" to V5UTR, "L1" to L1, "VIntron" to VIntron, "L2" to L2,
            "FR1" to FR1, "CDR1" to CDR1, "FR2" to FR2, "CDR2" to CDR2, "FR3" to FR3,
            "CDR3" to CDR3, "FR4" to FR4, "VRegion" to VRegion, "VGene" to VGene,
            "VTranscript" to VTranscript, "DRegion" to DRegion, "JRegion" to JRegion,
            "CExon1" to CExon1, "CRegion" to CRegion
        )
        private val names: Map<GeneFeature, String> = named.entries.associate { (k, v) -> v to k }

        /** Text form: the feature's name if it has one, else its regions as `Begin:End` joined by `+`. */
        @JvmStatic
        fun encode(feature: GeneFeature): String =
            names[feature] ?: feature.regions.joinToString("+") { r ->
                names[GeneFeature(listOf(r))] ?: "${r.begin}:${r.end}"
            }

        /** Parses the text form of [encode]. */
        @JvmStatic
        fun parse(text: String): GeneFeature = GeneFeature(*text.split('+').map { part ->
            val s = part.trim()
            named[s] ?: s.split(':').let {
                require(it.size == 2) { "Unknown gene feature: $s" }
                GeneFeature(ReferencePoint.valueOf(it[0]), ReferencePoint.valueOf(it[1]))
            }
        }.toTypedArray())

        private fun joinAdjacent(regions: List<ReferenceRange>): List<ReferenceRange> {
            require(regions.isNotEmpty()) { "Empty gene feature" }
            val result = ArrayList<ReferenceRange>()
            for (r in regions) {
                val last = result.lastOrNull()
                if (last != null && last.end == r.begin) result[result.size - 1] = ReferenceRange(last.begin, r.end)
                else result += r
            }
            return result
        }
    }
}
