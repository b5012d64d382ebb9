// Stand-in: the `ordered` extension that Parse.kt imports from the pipe library
// (cc.redberry:pipe), which version 1.5.0 lacks; it hands on to the library's OrderedOutputPort.
@file:JvmName("OrderedPorts")

package cc.redberry.pipe.util

import cc.redberry.pipe.OutputPort

/**
 * The elements in the order of their [index] (0, 1, 2, ...), however the port hands them out;
 * up to [bufferSize] elements wait for the ones before them.
 */
fun <T : Any> OutputPort<T>.ordered(bufferSize: Int, index: (T) -> Long): OutputPort<T> =
    OrderedOutputPort(this, bufferSize, Indexer { index(it) })
