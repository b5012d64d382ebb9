package io.lorvivel.dto

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.provider.SequenceProvider
import com.fentatro.search.ReferencePointsBuilder
import com.fentatro.search.ReferencedPartitionedSequence
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneType
import io.lorvivel.core.ReferencePoint

/**
 * An allele given as [mutations] of a base sequence whose anchors are [baseAnchorPoints];
 * [reliableRegions] are the features where the allele is known for sure. Mutations are written
 * in their text form (`SA2T,DG5,I7C`).
 */
data class AlleleInfo(
    @JsonSerialize(using = MutationsText.Writer::class)
    @JsonDeserialize(using = MutationsText.Reader::class)
    val mutations: Mutations<NucleotideSequence>,
    @JsonSerialize(using = ToStringSerializerFeatures::class)
    @JsonDeserialize(using = GeneFeaturesReader::class)
    val reliableRegions: GeneFeatures,
    val baseAnchorPoints: Map<ReferencePoint, Long>
) {
    /**
     * The allele sequence: the base sequence with the mutations, its anchor points of [geneType]
     * moved to where the mutations put them (a deleted point goes to where its letter would be).
     */
    fun mutate(base: SequenceProvider<NucleotideSequence>, geneType: GeneType): ReferencedPartitionedSequence {
        val sequence = mutations.mutate(base.getRegion(Range(0, base.size())))
        val builder = ReferencePointsBuilder()
        for ((point, position) in baseAnchorPoints) {
            if (point.geneType != geneType) continue
            val moved = mutations.convertToSeq2Position(position.toInt() - point.offset)
            builder.add(point.move(-point.offset), if (moved >= 0) moved else -moved - 1)
        }
        return ReferencedPartitionedSequence.Factory.create(object : SequenceProvider<NucleotideSequence> {
            override fun size() = sequence.size()
            override fun getRegion(range: Range?): NucleotideSequence = sequence.getRange(range!!)
            override fun forceInitialize() {}
        }, builder.build())
    }

    class ToStringSerializerFeatures : JsonSerializer<GeneFeatures>() {
        override fun serialize(value: GeneFeatures, gen: JsonGenerator, serializers: SerializerProvider) =
            gen.writeString(value.encode())
    }

    class GeneFeaturesReader : JsonDeserializer<GeneFeatures>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GeneFeatures = GeneFeatures.parse(p.valueAsString)
    }
}

/** JSON form of nucleotide mutations: the text that [Mutations.encode] writes and [Mutations.decode] reads. */
object MutationsText {
    fun parse(text: String): Mutations<NucleotideSequence> = Mutations.decode(NucleotideSequence.ALPHABET, text)

    class Writer : JsonSerializer<Mutations<NucleotideSequence>>() {
        override fun serialize(value: Mutations<NucleotideSequence>, gen: JsonGenerator, serializers: SerializerProvider) =
            gen.writeString(value.encode(","))
    }

    class Reader : JsonDeserializer<Mutations<NucleotideSequence>>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext) = parse(p.valueAsString)
    }
}
