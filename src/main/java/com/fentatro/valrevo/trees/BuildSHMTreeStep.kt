package com.fentatro.valrevo.trees

/**
 * One step of building trees: a clone not yet in a tree joins the nearest tree when it differs
 * from one of its clones by at most [maxMutationDistance] mutations, otherwise it starts a tree.
 */
data class BuildSHMTreeStep(val name: String, val maxMutationDistance: Int)
