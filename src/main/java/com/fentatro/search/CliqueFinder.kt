package com.fentatro.search

import gnu.trove.list.array.TIntArrayList

/**
 * Bron-Kerbosch algorithm with pivoting for finding all maximal cliques.
 *
 * The implementation is iterative instead of recursive.
 */
class CliqueFinder(val size: Int) {
    /**
     * Adjacency rows, one set per node; valid node indices run from 0 until size.
     */
    val rows: Array<NodeSet> = Array(size) { NodeSet(size) }

    /**
     * Edges are undirected, so both rows are updated; an index outside 0 until size fails on the
     * array access.
     */
    fun addEdge(from: Int, to: Int) {
        rows[from].add(to)
        rows[to].add(from)
    }

    inner class NodeSetList {
        private val sets = mutableListOf<NodeSet>()

        /**
         * Grows the list up to depth on demand. Sets are reused across branches, so a depth's set
         * keeps old contents until it is reassigned.
         */
        fun at(depth: Int): NodeSet {
            if (depth >= sets.size) {
                (sets.size..depth).forEach { _ ->
                    sets.add(NodeSet(size))
                }
            }
            return sets[depth]
        }
    }

    inner class Frame {
        val clique = NodeSetList() // sets of nodes (whole clique candidate)
        val candidates = NodeSetList()
        val excluded = NodeSetList()
        private val pivotNeighbors = NodeSetList() // sets of nodes still to branch on at each depth
        val path: TIntArrayList = TIntArrayList().also { it.add(0) } // to keep track of the next node to visit
        var depth = 0 // search depth in classical recursive form of the algorithm

        fun excludedAt() = excluded.at(depth)
        fun pivotAt() = pivotNeighbors.at(depth)

        fun candidatesNext() = candidates.at(depth + 1)
        fun excludedNext() = excluded.at(depth + 1)
        fun pivotNextAt() = pivotNeighbors.at(depth + 1)
    }

    /**
     * A limit or maxResults of 0 means no bound. Once counter reaches limit,
     * IterationLimitException is thrown, so at most limit - 1 steps complete.
     */
    fun cliques(limit: Long, maxResults: Int): Sequence<NodeSet> = sequence {
        // count of yielded cliques
        var resultCounter = 0

        // operation counter for iteration limiting
        var counter = 0L

        val frame = Frame()
        frame.excludedAt().fill()
        frame.pivotAt().fill()

        // temporary used by pivot picking
        // allocated once to avoid reallocation
        val tmp = NodeSet(size)

        var finished = false

        while (true) {
            // A yielded clique is counted only when the consumer resumes the sequence, so exactly
            // maxResults cliques come out before the loop stops.
            if (finished) {
                resultCounter += 1
                if (maxResults != 0 && resultCounter >= maxResults) {
                    break
                } else {
                    finished = false
                }
            }

            counter += 1
            if (limit != 0L && counter >= limit) {
                throw IterationLimitException()
            }

            // path always holds depth + 1 entries, so its last entry is the resume index for the
            // current depth.
            val x = frame.pivotAt().nextSetBit(frame.path[frame.path.size() - 1])
            // Advance the resume point before branching, so returning to this depth continues
            // after x.
            frame.path[frame.depth] = x + 1

            // This depth is exhausted: pop to the parent. Leaving depth 0 ends the search.
            if (x == -1) {
                frame.depth -= 1
                frame.path.removeAt(frame.path.size() - 1)
                if (frame.depth == -1) {
                    break
                } else {
                    continue
                }
            }

            // Order matters here. x is removed from excluded before the next depth copies it, but
            // added to candidates only after the next depth has copied them.
            frame.excludedAt().remove(x)

            frame.clique.at(frame.depth + 1).assign(frame.clique.at(frame.depth))
            frame.clique.at(frame.depth + 1).add(x)
            frame.excluded.at(frame.depth + 1).assign(frame.excluded.at(frame.depth))
            frame.excluded.at(frame.depth + 1).union(rows[x])
            frame.candidates.at(frame.depth + 1).assign(frame.candidates.at(frame.depth))
            frame.candidates.at(frame.depth + 1).union(rows[x])
            frame.candidates.at(frame.depth).add(x)

            // Both next-depth sets are empty, so the clique is reported. It is copied because its
            // set is overwritten by later branches.
            if (frame.excludedNext().isEmpty && frame.candidatesNext().isEmpty) {
                val clique = frame.clique.at(frame.depth + 1).copy()
                yield(clique)
                finished = true
                continue
            }

            // choose the pivot node with the most neighbors among the remaining nodes
            tmp.assign(frame.excludedNext())
            tmp.or(frame.candidatesNext())

            var i = 0
            var maxCount = -1
            var maxU = -1

            // tmp is never empty here because that case returned above, so maxU is always set.
            // Ties keep the lowest index because the comparison is strict.
            while (i.let { tmp.nextSetBit(it) }.also { i = it } != -1) {
                val count = tmp.intersectionSize(rows[i])
                if (maxU == -1 || count > maxCount) {
                    maxCount = count
                    maxU = i
                }

                i += 1
            }

            // nodes to branch on at the next depth, derived from the pivot's neighborhood
            frame.pivotNextAt().assign(rows[maxU])
            frame.pivotNextAt().remove(maxU)
            frame.pivotNextAt().minus(frame.excludedNext())
            frame.pivotNextAt().union(frame.excludedNext())

            frame.depth += 1
            // The new depth scans from node 0.
            frame.path.add(0)
        }
    }

    override fun toString(): String {
        val s = StringBuilder()
        for (i in 0 until size) {
            s.append(rows[i]).append('\n')
        }
        // Requires size of at least 1. With no rows the builder is empty and deleteCharAt throws.
        s.deleteCharAt(s.length - 1) // remove last line break
        return s.toString()
    }

    class IterationLimitException : RuntimeException("Bron-Kerbosch algorithm exceeded maximum iterations") {
    }
}
