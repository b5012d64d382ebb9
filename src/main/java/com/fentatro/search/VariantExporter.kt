/*
 * Writes a family of tab-separated files for a set of parent sequences and their nucleotide and
 * amino-acid variants, each named by appending a suffix to one path prefix. The main
 * `exportVariants` first builds per-parent lookups once: the nucleotide sequence, its translation
 * in the parent's frame, and regions by name. Each writer then reads those lookups. Nucleotide
 * variants are pulled through a counting port so that progress can be reported; every other list
 * is iterated directly. The shorter overload passes no frames, so every parent is translated and
 * sliced in frame 0.
 */
package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.Variant
import java.nio.file.Files
import java.nio.file.Paths

object VariantExporter {
    // Mutations with 1-based positions, separated by ':'.
    private fun <N : Sequence<N>> encodeMutations(mutations: Mutations<N>): String =
        mutations.move(1).encode(":")

    fun exportVariants(
        path: String,
        parents: List<Parent>,
        variants: List<Variant>,
        aaVariants: List<AaVariant>,
        exportNt: Boolean,
        parentFrames: Map<String, Int>,
        progressStage: String?,
    ) {
        // Creates the prefix's parent directory so that each writer below can open its file; a
        // path with no parent skips this step.
        Paths.get(path).toAbsolutePath().normalize().parent?.let { Files.createDirectories(it) }

        // When two parents share an id, `associate` keeps the later one, and that parent's
        // sequence is the one exported.
        val parentNtByParent = parents.associate { it.id to it.seq }
        val parentAaByParent = parents.associate {
            // A parent with no entry in `parentFrames` is translated in frame 0, the same default
            // used everywhere else here.
            it.id to AminoAcidSequence.translate(it.seq, parentFrames[it.id] ?: 0)
        }

        // Clamping to 1 keeps `readFraction` finite when the list is empty or all counts are zero;
        // a total of 0 becomes 1, so every fraction prints as 0.
        val totalReads = variants.sumOf { it.readCount }.coerceAtLeast(1L)

        // Per-parent region lookup by name; if a parent repeats a region name, `associateBy` keeps
        // the last one.
        val ntRegions = parents.associate { p -> p.id to RegionUtils.regionsOf(p).associateBy { it.name } }
        // The union of region names across parents, in first-seen order; the same set drives both
        // the header and every row, so the slice columns stay aligned.
        val regionNames = parents.flatMap { RegionUtils.regionsOf(it) }.map { it.name }.toSet()
        // Column set for the .aa-variants.tsv region slice - only regions that are in frame for their parent.
        val aaRegionNames = parents.flatMap { p ->
            val frame = parentFrames[p.id] ?: 0
            // A name is kept if its region is in frame for at least one parent, so other parents
            // may still get blank cells in that column.
            RegionUtils.regionsOf(p).filter { RegionUtils.isInFrame(it.begin, it.end, frame) }.map { it.name }
        }.toSet()

        val variantsCounter = CountingPorts.fromCollection(variants)
        if (progressStage != null) {
            variantsCounter.withProgressReport(progressStage)
        }

        Files.newBufferedWriter(Paths.get("$path.variants.tsv")).use { out ->
            out.write(
                "variantKey\tparentId\tmutations\tmutationCount\tntSequence\tntQuality\treadCount\treadFraction\t" +
                    "moleculeCount\taaVariantKey\tframeShift\taaMutationsExceeded\t" +
                    "knownNtKey\tnMutationsToKnown\tassignStatus\tknownAaKey" +
                    regionNames.joinToString("") { "\tnSeq$it" } + '\n'
            )
            // `take` returns null once every variant has been consumed, which ends the loop.
            while (true) {
                val variant = variantsCounter.take() ?: break
                // The order of these values must match the header columns written above.
                val fields = listOf(
                    variant.variantKey, variant.parentId,
                    encodeMutations(variant.ntMutations), variant.ntMutations.size().toString(),
                    variant.ntSeq.sequence.toString(), variant.ntSeq.quality.toString(),
                    variant.readCount.toString(),
                    "%.6g".format(variant.readCount.toDouble() / totalReads),
                    variant.moleculeCount?.toString() ?: "",
                    variant.aaVariantKey ?: "", variant.frameShift.toString(),
                    variant.aaMutationsExceeded.toString(),
                    variant.knownNtKey ?: "", variant.nMutationsToKnown?.toString() ?: "",
                    variant.assignStatus?.name ?: "", variant.knownAaKey ?: ""
                )
                // A variant whose parent is unknown gets a blank cell in every region column.
                val regions = ntRegions[variant.parentId]
                val regionSlices = regionNames.map { regionName ->
                    val region = regions?.get(regionName) ?: return@map ""
                    val seq = variant.ntSeq.sequence
                    // Maps the region's parent coordinates into this variant's own sequence
                    // through its mutations, clamped to the sequence length.
                    val start = RegionUtils.clampedSeqPosition(variant.ntMutations, region.begin, seq.size())
                    // The mapped end is made non-negative and clamped to [0, size], so `getRange`
                    // stays within bounds. An empty or inverted range yields an empty slice rather
                    // than an error.
                    val end = RegionUtils.toNonNegative(variant.ntMutations.convertToSeq2Position(region.end))
                        .coerceIn(0, seq.size())
                    (if (start >= end) NucleotideSequence.EMPTY else seq.getRange(start, end)).toString()
                }
                out.write((fields + regionSlices).joinToString("\t") + '\n')
            }
        }

        // One row per AA variant.
        Files.newBufferedWriter(Paths.get("$path.aa-variants.tsv")).use { out ->
            out.write(
                "aaVariantKey\tparentId\tmutations\tmutationCount\taaSequence\tntVariantCount\t" +
                    "knownAaKey\taaMutationsToKnown\taaAssignStatus" +
                    aaRegionNames.joinToString("") { "\taaSeq$it" } + '\n'
            )
            for (av in aaVariants) {
                val fields = listOf(
                    av.aaVariantKey, av.parentId,
                    encodeMutations(av.aaMutations), av.aaMutations.size().toString(),
                    av.aaSeq.toString(), av.ntVariantCount.toString(),
                    av.knownAaKey ?: "", av.aaMutationsToKnown?.toString() ?: "",
                    av.aaAssignStatus?.name ?: ""
                )
                // The frame of this variant's parent, defaulting to 0.
                val frame = parentFrames[av.parentId] ?: 0
                val regions = ntRegions[av.parentId]
                val regionSlices = aaRegionNames.map { regionName ->
                    val region = regions?.get(regionName) ?: return@map ""
                    // This check is still needed because `aaRegionNames` is a union; a region in
                    // frame for another parent may be out of frame for this one.
                    if (!RegionUtils.isInFrame(region.begin, region.end, frame)) return@map ""
                    // Converts nucleotide bounds to codon indices. For example, with frame 1,
                    // begin 7 and end 16, `startAa` is 6/3 = 2 and `endAa` is 15/3 = 5, giving
                    // residues 2 to 4.
                    val startAa = (region.begin - frame) / 3
                    val endAa = (region.end - frame) / 3
                    val aaLen = av.aaSeq.size()
                    val start = RegionUtils.clampedSeqPosition(av.aaMutations, startAa, aaLen)
                    val end = RegionUtils.toNonNegative(av.aaMutations.convertToSeq2Position(endAa))
                        .coerceIn(0, aaLen)
                    (if (start >= end) AminoAcidSequence.EMPTY else av.aaSeq.getRange(start, end)).toString()
                }
                out.write((fields + regionSlices).joinToString("\t") + '\n')
            }
        }

        // State-per-position matrices.
        Files.newBufferedWriter(Paths.get("$path.aa-state-matrix.tsv")).use { out ->
            out.appendLine("variantKey\tparentId\tposition\tstate")
            for (av in aaVariants) {
                // AA variants whose parent id has no translated parent are left out of the matrix.
                val parent = parentAaByParent[av.parentId] ?: continue
                // Yields one state text per parent position, and each is written with a 1-based
                // position.
                val states = MutationStates.parentMutationsTexts(parent, av.aaMutations)
                for ((i, s) in states.withIndex()) out.appendLine("${av.aaVariantKey}\t${av.parentId}\t${i + 1}\t$s")
            }
        }
        // The nucleotide matrix and residue file are written only when `exportNt` is set.
        if (exportNt) {
            Files.newBufferedWriter(Paths.get("$path.nt-state-matrix.tsv")).use { out ->
                out.appendLine("variantKey\tparentId\tposition\tstate")
                for (v in variants) {
                    val parent = parentNtByParent[v.parentId] ?: continue
                    val states = MutationStates.parentMutationsTexts(parent, v.ntMutations)
                    for ((i, s) in states.withIndex()) out.appendLine("${v.variantKey}\t${v.parentId}\t${i + 1}\t$s")
                }
            }
        }

        // Lists the residues of each parent, in list order, for whichever sequence map is passed.
        // Parents missing from that map are skipped.
        fun writeResidues(fname: String, seqByParent: Map<String, Sequence<*>>) {
            Files.newBufferedWriter(Paths.get("$path.$fname")).use { out ->
                out.appendLine("parentId\tposition\tresidue")
                for (parent in parents) {
                    val seq = seqByParent[parent.id] ?: continue
                    for (i in 0 until seq.size()) out.appendLine("${parent.id}\t${i + 1}\t${seq.symbolAt(i)}")
                }
            }
        }
        writeResidues("aa-parent-residues.tsv", parentAaByParent)
        if (exportNt) writeResidues("nt-parent-residues.tsv", parentNtByParent)

        Files.newBufferedWriter(Paths.get("$path.parents.tsv")).use { out ->
            out.appendLine("parentId\tframe\tntLength\taaLength\tntSequence\taaSequence")
            for (parent in parents) {
                // `getValue` cannot miss here, because both maps were keyed from this same
                // `parents` list.
                val seqNt = parentNtByParent.getValue(parent.id)
                val seqAa = parentAaByParent.getValue(parent.id)
                val frame = parentFrames[parent.id] ?: 0
                out.appendLine("${parent.id}\t$frame\t${seqNt.size()}\t${seqAa.size()}\t$seqNt\t$seqAa")
            }
        }

        // Per-AA-position annotation: the longest (region) and the shortest (subRegion) in-frame parent region
        // covering each position. Only exported when some parent has regions.
        if (parents.any { it.regions.isNotEmpty() }) {
            Files.newBufferedWriter(Paths.get("$path.region-annotation.tsv")).use { out ->
                out.appendLine("parentId\tposition\tregion\tsubRegion")
                for (parent in parents) {
                    val frame = parentFrames[parent.id] ?: 0
                    // Both maps are keyed by 0-based amino-acid position; the output adds 1.
                    val longestPerSeq1 = HashMap<Int, ParentRegion>()
                    val shortestPerSeq1 = HashMap<Int, ParentRegion>()
                    for (region in parent.regions) {
                        if (!RegionUtils.isInFrame(region.begin, region.end, frame)) continue
                        val regionLen = region.end - region.begin
                        val startAa = (region.begin - frame) / 3
                        val endAa = (region.end - frame) / 3
                        for (seq1Pos in startAa until endAa) {
                            val currentLong = longestPerSeq1[seq1Pos]
                            // The strict comparison means that, on equal lengths, the region met
                            // first in `parent.regions` keeps the position. The `<` test below
                            // works the same way for the shortest region.
                            if (currentLong == null || regionLen > (currentLong.end - currentLong.begin)) {
                                longestPerSeq1[seq1Pos] = region
                            }
                            // Shortest regions go deeper.
                            val currentShort = shortestPerSeq1[seq1Pos]
                            if (currentShort == null || regionLen < (currentShort.end - currentShort.begin)) {
                                shortestPerSeq1[seq1Pos] = region
                            }
                        }
                    }
                    // Sorting gives ascending positions. Each covered position is put into both
                    // maps on its first visit, so `getValue` on `shortestPerSeq1` always finds it.
                    for (seq1Pos in longestPerSeq1.keys.sorted()) {
                        val long = longestPerSeq1.getValue(seq1Pos)
                        val short = shortestPerSeq1.getValue(seq1Pos)
                        out.appendLine("${parent.id}\t${seq1Pos + 1}\t${long.name}\t${short.name}")
                    }
                }
            }
        }
    }

    /**
     * Passes an empty frame map, so every parent uses frame 0.
     */
    fun exportVariants(
        path: String,
        parents: List<Parent>,
        variants: List<Variant>,
        aaVariants: List<AaVariant>,
        exportNt: Boolean,
        progressStage: String?,
    ) = exportVariants(path, parents, variants, aaVariants, exportNt, emptyMap(), progressStage)

}
