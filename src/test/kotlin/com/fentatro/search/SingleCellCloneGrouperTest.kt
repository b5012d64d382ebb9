package com.fentatro.search

import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.basictypes.tag.TagCount
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingParams
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingReport
import com.fentatro.valrevo.clonegrouping.CloneGroupingParams
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingParamsByOverlappingCellIds
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingParamsByOverlappingCellIds.ForNonFunctional
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingParamsByOverlappingCellIds.Threshold
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.VDJCGeneId
import io.lorvivel.core.VDJCLibraryId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class SingleCellCloneGrouperTest {
    private data class TestClone(
        override val id: Int,
        override val tags: TagCount,
        override val chains: Chains,
        val group: Int? = null
    ) : GroupableClone<TestClone> {
        override val isNonFunctional: Boolean get() = false
        // every clone has its own V and J genes
        override val vjGenes
            get() = VJPair.byGeneType { VDJCGeneId(VDJCLibraryId("test", 0), GeneVariantName("$it$id")) }
        override fun hasFeature(feature: GeneFeature) = false
        override fun coversFeature(feature: GeneFeature) = false
        override fun withGroup(group: Int) = copy(group = group)
        override fun withCount(tags: TagCount) = copy(tags = tags)
    }

    private fun clone(id: Int, chain: String, vararg cells: String) = TestClone(
        id,
        TagCount(cells.associate { TagTuple(StringTagValue(it), StringTagValue("umi")) to 2.0 }),
        Chains(setOf(chain))
    )

    private val tagsInfo = TagsInfo(
        0,
        TagInfo(TagType.Cell, TagValueType.NonSequence, "CELL", 0),
        TagInfo(TagType.Molecule, TagValueType.NonSequence, "UMI", 1)
    )

    private val params = SingleCellGroupingParamsByOverlappingCellIds(
        nonFunctional = ForNonFunctional.DontProcess,
        minOverlapForSmaller = Threshold(1, 0.5),
        minOverlapForBigger = Threshold(1, 0.5),
        countCellBarcodesWithOneClone = true,
        thresholdForAssigningLeftoverCells = null
    )

    @Test
    fun clonesSharingCellBarcodesFormOneGroup() {
        val grouper = SingleCellCloneGrouper<TestClone>(params, tagsInfo, arrayOf())
        val result = grouper.groupClones(
            listOf(clone(1, "TRA", "c1", "c2", "c3"), clone(2, "TRB", "c1", "c2", "c3"), clone(3, "TRB", "c9"))
        ).associateBy { it.id }

        assertEquals(3, result.size)
        assertEquals(result.getValue(1).group, result.getValue(2).group)
        assertNotEquals(result.getValue(1).group, result.getValue(3).group)
        // the tags of each clone stay whole: all its cells are in its group
        assertEquals(3, result.getValue(1).tags.tuples().size)

        val report = grouper.buildReport() as SingleCellGroupingReportByOverlappingCellIds
        assertEquals(1L, report.numberOfGroups)
        assertEquals(listOf(Chains(setOf("TRA")), Chains(setOf("TRB"))), report.groupsCountPerGroup.single().chains)
        assertEquals(1L, report.groupsFormedByOneClone)
        assertEquals(4L, report.inputCellBarcodes)
        assertEquals(4L, report.cellBarcodesWithFoundGroups)
    }

    @Test
    fun cloneSharingTooFewCellsStaysApart() {
        // clone 2 holds 4 cells and shares only 1 with clone 1, below half of either
        val grouper = SingleCellCloneGrouper<TestClone>(params, tagsInfo, arrayOf())
        val result = grouper.groupClones(
            listOf(clone(1, "TRA", "c1", "c2", "c3"), clone(2, "TRB", "c3", "c4", "c5", "c6"))
        )
        assertEquals(0L, (grouper.buildReport() as SingleCellGroupingReportByOverlappingCellIds).numberOfGroups)
        assertEquals(listOf(-2, -2), result.map { it.group })
    }

    @Test
    fun baseGroupingGroupsClonesSharingCells() {
        val grouper = CloneGroupingParams.create<TestClone>(BaseSingleCellGroupingParams(2, 2), tagsInfo, arrayOf())
        val result = grouper.groupClones(
            listOf(clone(1, "TRA", "c1", "c2", "c3"), clone(2, "TRB", "c1", "c2", "c3"), clone(3, "TRB", "c9"))
        )

        assertEquals(listOf(1 to 0, 2 to 0, 3 to 1), result.map { it.id to it.group }.sortedBy { it.first })
        assertEquals(3, result.first { it.id == 1 }.tags.tuples().size)
        val report = grouper.buildReport() as BaseSingleCellGroupingReport
        assertEquals(1L, report.numberOfGroups)
        assertEquals(1L, report.groupsFormedByOneClone)
    }

    @Test
    fun baseGroupingSetsApartContaminatedClonesAndLoneLightChainCells() {
        // the cells of clone 1 hold two other VJ pairs (3 with its own, over the limit of 2);
        // clone 4 alone in its cell is TRA, so that cell is not split and the clone is set apart by id
        val grouper = CloneGroupingParams.create<TestClone>(BaseSingleCellGroupingParams(2, 2), tagsInfo, arrayOf())
        val result = grouper.groupClones(
            listOf(
                clone(1, "TRA", "c1", "c2", "c3"), clone(2, "TRB", "c1", "c2", "c3"),
                clone(3, "TRB", "c3"), clone(4, "TRA", "c9")
            )
        )
        assertEquals(listOf(1 to -3, 2 to 0, 3 to 0, 4 to -2), result.map { it.id to it.group }.sortedBy { it.first })
        assertEquals(1L, (grouper.buildReport() as BaseSingleCellGroupingReport).detectedCrossContamination)
    }
}
