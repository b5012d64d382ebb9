package com.fentatro.search

import com.fentatro.valrevo.basictypes.VDJCHit
import com.fentatro.valrevo.trees.CloneWithDatasetId
import com.fentatro.valrevo.trees.CloneWrapper
import io.lorvivel.core.Chains
import io.lorvivel.core.VDJCGene

/**
 * The clones of one exported row (a tree or a clone group), split by group index: [clones] as the
 * wrappers they were built from, [clonesByGroup] as clones with their dataset.
 */
class GroupedClones(
    val clones: List<List<GroupedClone>>,
    val clonesByGroup: List<List<CloneWithDatasetId>>,
    /** The datasets the clones come from, by dataset id. */
    val datasets: Datasets,
    /** Per-chain items of the row (alleles of the chain's genes). */
    val chains: ChainItems = ChainItems(emptyList()),
    /** Per-chain hits of the row. */
    val entries: List<ChainEntry> = emptyList()
) {
    /** All grouped clones, group after group. */
    val records: List<GroupedClone> get() = clones.flatten()

    /** The ids of the clones the row's wrappers were built from. */
    fun cloneIds(): Set<Int> = records.flatMapTo(HashSet()) { r -> r.cloneWrapper.clones.map { it.clone.id } }
}

/** The names of the datasets (input files), by dataset id. */
class Datasets(val names: List<String>)

/** One clone of a row, with the chains of its main clone. */
class GroupedClone(val cloneWrapper: CloneWrapper) {
    val chains: Chains get() = cloneWrapper.mainClone.chains
}

class ChainItems(val items: List<ChainItem>)

/** The genes (alleles) found for one chain. */
class ChainItem(val chains: Chains, val genes: List<VDJCGene>)

/** The hits found for one chain. */
class ChainEntry(val chains: Chains, val hits: List<VDJCHit>)

/** Turns a per-chain value into a cell. */
fun interface ColumnTranslator<T> {
    fun translate(calc: CalcContext, value: T): Any?
}
