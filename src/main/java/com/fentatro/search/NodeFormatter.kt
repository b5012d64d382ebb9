/*
 * Renders a vertex tree as a nested string, writing each vertex's own label after its children.
 * The children are in parentheses, each shown as its formatted subtree, then ':' and the edge's
 * nodeId. Sorting them makes the output independent of the order of nexts.
 */
package com.fentatro.search

import java.util.stream.Collectors

class NodeFormatter<T>(private val formatter: (NodeGraph.Vertex<T>) -> String) {
    fun format(vertex: NodeGraph.Vertex<T>): String {
        val result = StringBuilder()
        if (vertex.nexts.isNotEmpty()) {
            result.append(vertex.nexts.stream().map { edge -> format(edge.target) + ':' + edge.nodeId }.sorted()
                .collect(Collectors.joining(",", "(", ")")))
        }
        result.append(formatter(vertex))
        return result.toString()
    }
}
