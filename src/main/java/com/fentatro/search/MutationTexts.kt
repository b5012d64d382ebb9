/*
 * Renders a sequence with its mutations applied as one text token per original base: substitutions
 * replace the base symbol, deletions show '-', and inserted symbols are attached next to the base
 * they follow.
 */
package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence

object MutationTexts {

    @JvmStatic
    fun <S : Sequence<S>> renderMutations(sequence: S, mutations: Mutations<S>): List<String> {
        val alphabet = sequence.alphabet
        val bases = sequence.size()
        // Each token starts as the unmutated symbol, so bases untouched by mutations keep their
        // letter.
        val tokens = Array(bases) { StringBuilder().append(sequence.symbolAt(it)) }
        // Keyed by insertion position; several insertions at one position concatenate in mutation
        // order.
        val insertions = HashMap<Int, StringBuilder>()

        for (i in 0 until mutations.size()) {
            val mutation = mutations.getMutation(i)
            val position = MutationCodes.position(mutation)
            when {
                MutationCodes.isSubstitution(mutation) -> {
                    tokens[position].setLength(0)
                    tokens[position].append(alphabet.codeToSymbol(MutationCodes.code(mutation)))
                }
                MutationCodes.isDeletion(mutation) -> {
                    tokens[position].setLength(0)
                    tokens[position].append('-')
                }
                MutationCodes.isInsertion(mutation) -> {
                    insertions.getOrPut(position) { StringBuilder() }
                        .append(alphabet.codeToSymbol(MutationCodes.code(mutation)))
                }
            }
        }

        // Insertions before the first base go in front of base 0; insertions at p + 1 follow base p.
        return (0 until bases).map { base ->
            val text = StringBuilder()
            // Example: insertions at 0 and 3 make base 0 read ins0 then base0, and base 2 read
            // base2 then ins3.
            if (base == 0) insertions[0]?.let { text.append(it) }
            text.append(tokens[base])
            insertions[base + 1]?.let { text.append(it) }
            text.toString()
        }
    }
}
