/*
 * A stateless singleton pattern element that carries no data of its own.
 */
package com.fentatro.search

object AnyFragment : PatternElement
