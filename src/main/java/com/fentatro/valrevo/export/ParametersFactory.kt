package com.fentatro.valrevo.export

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence
import com.fentatro.search.MutationCodes
import com.fentatro.search.TagRecord
import io.lorvivel.core.GeneType

/** Values of the export arguments' parameters. */
object ParametersFactory {
    /** Whether a column reads the record's own sequence or its germline. */
    @Suppress("EnumEntryName")
    enum class Base { input, germline }

    /** Which mutations a mutation column keeps. */
    @Suppress("EnumEntryName")
    enum class RequestedMutationType(internal val keeps: (Int) -> Boolean) {
        substitutions(MutationCodes::isSubstitution),
        insertions(MutationCodes::isInsertion),
        deletions(MutationCodes::isDeletion),
        indels({ MutationCodes.isInsertion(it) || MutationCodes.isDeletion(it) })
    }

    /** The isotype of a clone, from the name of its best C gene (IGHG1 -> IgG, or IgG1 by subclass). */
    @Suppress("EnumEntryName")
    enum class IsotypeRequest {
        primary, subclass;

        companion object {
            private val NAME = Regex("IGH([ADEGM])(\\d*)")

            /** Null without a C gene or for a C gene that is not a heavy-chain isotype. */
            @JvmStatic
            fun extract(request: IsotypeRequest, record: TagRecord): String? {
                val gene = record.genesOf(GeneType.Constant).firstOrNull() ?: return null
                val m = NAME.find(gene.geneName.name) ?: return null
                val (letter, number) = m.destructured
                return "Ig$letter" + if (request == IsotypeRequest.subclass) number else ""
            }
        }
    }
}

/** The mutations of [type]; all of them when [type] is null. */
fun <S : Sequence<S>> Mutations<S>.filter(type: ParametersFactory.RequestedMutationType?): Mutations<S> =
    if (type == null) this
    else Mutations(alphabet, *asArray().filter { type.keeps(it) }.toIntArray())
