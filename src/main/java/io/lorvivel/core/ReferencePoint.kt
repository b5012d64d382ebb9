package io.lorvivel.core

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The anchor points a gene may carry, in their order along the gene; [index] is the position in
 * [ReferencePoints.points]. A point ending one region begins the next one, so e.g. `FR1End` is
 * another name of `CDR1Begin`.
 */
enum class BasicReferencePoint(val geneType: GeneType, vararg val aliases: String) {
    UTR5Begin(GeneType.Variable, "V5UTRBegin"),
    L1Begin(GeneType.Variable, "UTR5End", "V5UTREnd"),
    L1End(GeneType.Variable, "VIntronBegin"),
    L2Begin(GeneType.Variable, "VIntronEnd"),
    FR1Begin(GeneType.Variable, "L2End"),
    CDR1Begin(GeneType.Variable, "FR1End"),
    FR2Begin(GeneType.Variable, "CDR1End"),
    CDR2Begin(GeneType.Variable, "FR2End"),
    FR3Begin(GeneType.Variable, "CDR2End"),
    CDR3Begin(GeneType.Variable, "FR3End"),
    VEnd(GeneType.Variable),
    DBegin(GeneType.Diversity),
    DEnd(GeneType.Diversity),
    JBegin(GeneType.Joining),
    CDR3End(GeneType.Joining, "FR4Begin"),
    FR4End(GeneType.Joining, "JEnd"),
    CBegin(GeneType.Constant),
    CExon1End(GeneType.Constant),
    CEnd(GeneType.Constant);

    val index: Int get() = ordinal

    companion object {
        private val byName: Map<String, BasicReferencePoint> =
            entries.flatMap { p -> (p.aliases.toList() + p.name).map { it to p } }.toMap()

        fun byName(name: String): BasicReferencePoint? = byName[name]
    }
}

/**
 * A basic anchor point shifted by [offset] nucleotides, written `CDR3Begin`, `CDR3Begin+3` or
 * `CDR3End-3`. Points are ordered by basic point, then by offset.
 */
data class ReferencePoint(val basicPoint: BasicReferencePoint, val offset: Int = 0) : Comparable<ReferencePoint> {
    val geneType: GeneType get() = basicPoint.geneType

    fun move(delta: Int) = ReferencePoint(basicPoint, offset + delta)

    /** Whether the point is placed by where an alignment ends; every point here is a gene anchor, so false. */
    val isAttachedToAlignmentBound: Boolean get() = false

    override fun compareTo(other: ReferencePoint): Int =
        compareValuesBy(this, other, { it.basicPoint }, { it.offset })

    @JsonValue
    override fun toString(): String = when {
        offset > 0 -> "${basicPoint.name}+$offset"
        offset < 0 -> "${basicPoint.name}$offset"
        else -> basicPoint.name
    }

    companion object {
        @JvmField val UTR5Begin = ReferencePoint(BasicReferencePoint.UTR5Begin)
        @JvmField val L1Begin = ReferencePoint(BasicReferencePoint.L1Begin)
        @JvmField val L1End = ReferencePoint(BasicReferencePoint.L1End)
        @JvmField val L2Begin = ReferencePoint(BasicReferencePoint.L2Begin)
        @JvmField val FR1Begin = ReferencePoint(BasicReferencePoint.FR1Begin)
        @JvmField val CDR1Begin = ReferencePoint(BasicReferencePoint.CDR1Begin)
        @JvmField val FR2Begin = ReferencePoint(BasicReferencePoint.FR2Begin)
        @JvmField val CDR2Begin = ReferencePoint(BasicReferencePoint.CDR2Begin)
        @JvmField val FR3Begin = ReferencePoint(BasicReferencePoint.FR3Begin)
        @JvmField val CDR3Begin = ReferencePoint(BasicReferencePoint.CDR3Begin)
        @JvmField val VEnd = ReferencePoint(BasicReferencePoint.VEnd)
        @JvmField val DBegin = ReferencePoint(BasicReferencePoint.DBegin)
        @JvmField val DEnd = ReferencePoint(BasicReferencePoint.DEnd)
        @JvmField val JBegin = ReferencePoint(BasicReferencePoint.JBegin)
        @JvmField val CDR3End = ReferencePoint(BasicReferencePoint.CDR3End)
        @JvmField val FR4End = ReferencePoint(BasicReferencePoint.FR4End)
        @JvmField val CBegin = ReferencePoint(BasicReferencePoint.CBegin)
        @JvmField val CExon1End = ReferencePoint(BasicReferencePoint.CExon1End)
        @JvmField val CEnd = ReferencePoint(BasicReferencePoint.CEnd)

        /** Parses the text form; also the Jackson creator for values and map keys. */
        @JvmStatic
        @JsonCreator
        fun valueOf(text: String): ReferencePoint {
            val s = text.trim()
            val sign = s.indexOfAny(charArrayOf('+', '-'))
            val name = if (sign < 0) s else s.substring(0, sign)
            val basic = BasicReferencePoint.byName(name)
                ?: throw IllegalArgumentException("Unknown reference point: $text")
            val offset = if (sign < 0) 0 else s.substring(sign).removePrefix("+").toInt()
            return ReferencePoint(basic, offset)
        }
    }
}
