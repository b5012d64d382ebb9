package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.tree.TreeSearchParameters
import java.util.Collections
import java.util.IdentityHashMap
import java.util.PriorityQueue

/**
 * Values stored under sequences in a tree of letter codes (one level a position), searched exactly
 * or approximately: [search] walks the tree along the query while spending the budgets of
 * [TreeSearchParameters] on substitutions, deletions and insertions. Wildcard codes are letters of
 * their own here (N matches only N).
 */
class PrefixTree<S : Sequence<S>, T>(val alphabet: Alphabet<S>) {
    private val root = Node<T>(alphabet.size())

    /**
     * Stores [value] under [sequence] and returns it. A sequence already present keeps its value,
     * and the result is null.
     */
    fun put(sequence: S, value: T): T? {
        var node = root
        for (i in 0 until sequence.size()) {
            val code = sequence.codeAt(i).toInt()
            node = node.children[code] ?: Node<T>(alphabet.size()).also { node.children[code] = it }
        }
        if (node.value != null) return null
        node.value = value
        return value
    }

    /** Same as [put], ignoring the result. */
    fun add(sequence: S, value: T) {
        put(sequence, value)
    }

    /** Removes and returns the value stored under [sequence] (null if none). */
    fun remove(sequence: S): T? {
        var node = root
        for (i in 0 until sequence.size())
            node = node.children[sequence.codeAt(i).toInt()] ?: return null
        return node.value.also { node.value = null }
    }

    /**
     * All values whose sequences are within [parameters] of [query], cheapest first (by penalty,
     * then by number of edits). Only values accepted by [filter] are reported (all when null).
     * The values removed while the cursor runs are not reported any more.
     */
    fun search(query: S, parameters: TreeSearchParameters, filter: ((T) -> Boolean)?): Cursor =
        Cursor(query, parameters, filter)

    /** Hits of one search, taken by [next]; the other members describe the last hit taken. */
    inner class Cursor internal constructor(
        private val query: S,
        private val parameters: TreeSearchParameters,
        private val filter: ((T) -> Boolean)?
    ) {
        private val queue = PriorityQueue<State<T>>(
            compareBy<State<T>> { it.penalty }.thenBy { it.substitutions + it.deletions + it.insertions })
        private val seen = HashSet<Key>()
        private val reported: MutableSet<Node<T>> = Collections.newSetFromMap(IdentityHashMap())
        private var current: State<T>? = null
        private var first: State<T>? = null
        private var firstValue: T? = null
        private var started = false

        init {
            offer(State(root, 0, 0, 0, 0, 0.0, null, 0))
        }

        /** The next hit, or null when there are no more. */
        fun next(): T? {
            started = true
            while (true) {
                val state = queue.poll() ?: return null.also { current = null }
                expand(state)
                if (state.position != query.size()) continue
                val value = state.node.value ?: continue
                if (filter != null && !filter.invoke(value)) continue
                if (parameters.greedy && !reported.add(state.node)) continue
                current = state
                if (first == null) {
                    first = state
                    firstValue = value
                }
                return value
            }
        }

        /** Number of edits of the last hit. */
        fun distance(): Int = editDistance()

        fun editDistance(): Int = hit().let { it.substitutions + it.deletions + it.insertions }

        /** Substitutions of the last hit. */
        fun mismatches(): Int = hit().substitutions

        /** Letters of the last hit missing from the query. */
        fun insertions(): Int = hit().insertions

        /** Letters of the query missing from the last hit. */
        fun deletions(): Int = hit().deletions

        fun penalty(): Double = hit().penalty

        /** Edits turning the query into the sequence of the last hit. */
        fun currentMutations(): Mutations<S> {
            val codes = ArrayList<Int>()
            var state: State<T>? = hit()
            while (state != null) {
                if (state.mutation != 0) codes.add(state.mutation)
                state = state.parent
            }
            codes.reverse()
            return Mutations(alphabet, *codes.toIntArray())
        }

        /** The value of the first (cheapest) hit; searches for it if [next] was not called yet. */
        fun bestValue(): T? {
            if (!started) next()
            return firstValue
        }

        /** Number of edits of the first (cheapest) hit, 0 when there is none. */
        fun mutations(): Int {
            if (!started) next()
            return first?.let { it.substitutions + it.deletions + it.insertions } ?: 0
        }

        private fun hit(): State<T> = current ?: throw IllegalStateException("No current hit.")

        private fun expand(s: State<T>) {
            val p = parameters
            val children = s.node.children
            if (s.position < query.size()) {
                val q = query.codeAt(s.position)
                for (c in children.indices) {
                    val child = children[c] ?: continue
                    if (c == q.toInt())
                        offer(State(child, s.position + 1, s.substitutions, s.deletions, s.insertions, s.penalty, s, 0))
                    else if (s.substitutions < p.maxSubstitutions && fits(s.penalty + p.substitutionPenalty))
                        offer(State(child, s.position + 1, s.substitutions + 1, s.deletions, s.insertions,
                            s.penalty + p.substitutionPenalty, s, MutationCodes.substitution(s.position, q, c.toByte())))
                }
                if (s.deletions < p.maxDeletions && fits(s.penalty + p.deletionPenalty))
                    offer(State(s.node, s.position + 1, s.substitutions, s.deletions + 1, s.insertions,
                        s.penalty + p.deletionPenalty, s, MutationCodes.deletion(s.position, q)))
            }
            if (s.insertions < p.maxInsertions && fits(s.penalty + p.insertionPenalty))
                for (c in children.indices) {
                    val child = children[c] ?: continue
                    offer(State(child, s.position, s.substitutions, s.deletions, s.insertions + 1,
                        s.penalty + p.insertionPenalty, s, MutationCodes.insertion(s.position, c.toByte())))
                }
        }

        private fun fits(penalty: Double) = penalty <= parameters.maxPenalty + 1e-9

        /** Each (node, position, edit counts) is walked once: the penalty follows from the counts. */
        private fun offer(state: State<T>) {
            if (seen.add(Key(state.node, state.position, state.substitutions, state.deletions, state.insertions)))
                queue.add(state)
        }
    }

    private class Node<T>(alphabetSize: Int) {
        val children = arrayOfNulls<Node<T>>(alphabetSize)
        var value: T? = null
    }

    /** A point of the walk: [node] reached with [position] query letters consumed. */
    private class State<T>(
        val node: Node<T>, val position: Int,
        val substitutions: Int, val deletions: Int, val insertions: Int,
        val penalty: Double, val parent: State<T>?, val mutation: Int
    )

    private data class Key(val node: Any, val position: Int, val substitutions: Int, val deletions: Int, val insertions: Int)
}
