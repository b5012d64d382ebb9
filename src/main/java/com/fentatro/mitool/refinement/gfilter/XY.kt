/*
 * Point that holds the products x times y and x times y squared.
 */
package com.fentatro.mitool.refinement.gfilter

data class XY(val x: Double, val y: Double) {
    val xyProduct = x * y
    val xyyProduct = x * y * y
}
