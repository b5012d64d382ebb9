/*
 * Builds the export columns for clone groups. There are four group-level columns, followed by
 * every clone field whose argument is not in hiddenArgNames. Each of those clone fields is
 * rewrapped to emit one column per chain through ChainColumns. The chain list, taken from the
 * given cell types, fixes which per-chain columns exist and their order.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.clonegrouping.CellType
import com.fentatro.valrevo.export.ParametersFactory
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor

import io.lorvivel.core.Chains

class CloneGroupFields(
        cellTypes: List<CellType>,
        private val showSecondaryChain: Boolean
) : Command<CloneGroup>() {
    override fun getCommand() = command

    private val command = AnalyzeCommandDescriptor.exportCloneGroups.command
    /**
     * Each cell type contributes its VJ and VDJ chain, and distinct drops chains that cell types
     * share. For example, two cell types sharing one VJ chain yield three chains.
     */
    private val chains = cellTypes
            .flatMap { ct -> listOf(ct.vjChain, ct.vdjChain) }
            .distinct()
            .sorted()
    /**
     * This must stay declared after chains, because property initializers run top to bottom and
     * this one reads chains. Both lookups give null when the group has no pair for that chain.
     */
    private val clonePairsAccessor = ChainColumns<CloneGroup, Clone>(
            chains,
            showSecondaryChain,
            primary = { clonePairs, chain -> clonePairs.clonePairs[chain]?.primary },
            second = { clonePairs, chain -> clonePairs.clonePairs[chain]?.second }
    )

    /**
     * For cellGroup, a groupId of -3 or -2 becomes the contamination or undefined placeholder, and
     * any other id, such as 7, prints as "7". Unique tag counts fall back to noTagValue when no
     * tags of that type exist.
     */
    override fun createColumns(): List<CmdArgSpec<CloneGroup>> =
            listOf(
                    CmdExportContext.create(
                            115100,
                            "-cellGroup",
                            "Unique cell group identifier",
                            "cellGroup"
                    ) { settings, group ->
                        when (group.groupId) {
                            -3 -> settings.contaminationValue()
                            -2 -> settings.undefinedValue()
                            else -> group.groupId.toString()
                        }
                    },
                    CmdExportContext.create(
                            115300,
                            "-groupReadCount",
                            "Total reads count in all cells representing this group",
                            "groupReadCount"
                    ) { _, group -> group.totalReadsCount.toString() },
                    CmdExportContext.create(
                            115200,
                            "-groupUniqueTagCount",
                            "Unique tag count for a cell group",
                            ParametersFactory.tagTypeParam("groupUnique", "Count")
                    ) { settings, group, type ->
                        if (!settings.tagsInfo.hasTagsWithType(type))
                            settings.noTagValue()
                        else
                            group.totalTagsCount.uniqueCount(settings.tagsInfo.getDepthFor(type)).toString()
                    },
                    CmdArgSpec.create(
                            115400,
                            "-uniqClonesPerChainCount",
                            "Count of different clones in this group per each chain type"
                    ) { _ -> chains.map { c -> ColumnDescriptor.create("$c.cloneCount", ChainCountFunction(c)) } }
            ) + CloneFields.all().filter { it.cmdArgName !in hiddenArgNames }.map {
                // The trailing period is stripped before the all-chains note is appended.
                wrapArgSpec<CloneGroup>(it,
                        { desc -> "${desc.removeSuffix(".")}. For clones from all chains." },
                        { desc ->
                            clonePairsAccessor.createColumns(desc.name(), CloneConsumerFunction(desc))
                        })
            }

    companion object {
        @JvmStatic
        val default = CloneGroupFields(CellType.values().toList(), true)

        // clone field arguments that are not exported for clone groups
        private val hiddenArgNames = setOf(
                "-cellGroup", "-cellId",
                "-tag", "-allTags", "-tags",
                "-chains", "-topChains"
        )
    }
}
