package com.fentatro.search

/** Trees as vertices holding content, linked to their children by numbered edges. */
object NodeGraph {
    class Vertex<T>(val content: T, val nexts: List<Edge<T>>)

    /** The link to [target]; [nodeId] numbers it. */
    class Edge<T>(val target: Vertex<T>, val nodeId: Int)
}
