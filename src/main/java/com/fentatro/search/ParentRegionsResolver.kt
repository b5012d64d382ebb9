/*
 * Reads a JSON overlay of per-parent region schemes and applies it to parents, validating each
 * scheme before producing a parent with a flat region list. applyParentRegions first rejects
 * overlay ids missing from the parent list, then leaves parents without an overlay entry
 * unchanged. resolveScheme checks names, bounds, two-level nesting, exact tiling of sub-regions,
 * name uniqueness, non-overlap and, for vdj, contiguity, throwing ValidationException at the first
 * failure.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.Scheme
import com.fentatro.mitool.repertoire.region.ParentRegionsFile
import com.fentatro.mitool.repertoire.region.ParentScheme
import com.fentatro.mitool.repertoire.region.RegionDef
import java.nio.file.Path

internal object ParentRegionsResolver {

    private val canonicalVdjRegionNames: List<String> = listOf("FR1", "CDR1", "FR2", "CDR2", "FR3", "CDR3", "FR4")

    /**
     * Names must be non-empty ASCII letters, digits or underscores, matched against the whole
     * string.
     */
    private val columnIdPattern = Regex("[A-Za-z0-9_]+")

    @JvmStatic
    fun readParentRegions(path: Path): ParentRegionsFile =
        JsonSupport.objectMapper().readValue(path.toFile(), ParentRegionsFile::class.java)

    @JvmStatic
    fun applyParentRegions(parents: List<Parent>, overlay: ParentRegionsFile): List<Parent> {
        // With duplicate parent ids this map keeps the last one, but it is used only for the
        // existence check.
        val known = parents.associateBy { it.id }
        for (id in overlay.parents.keys) {
            if (id !in known) throw ValidationException(
                "Parent-regions overlay references unknown parent id '$id' (not in the --parents FASTA)."
            )
        }
        // Output keeps the input order and size; parents absent from the overlay pass through
        // unchanged.
        return parents.map { parent -> overlay.parents[parent.id]?.let { resolveScheme(parent, it) } ?: parent }
    }

    private fun resolveScheme(parent: Parent, scheme: ParentScheme): Parent {
        val id = parent.id
        val sequenceLength = parent.seq.size()
        // A blank completeFeatureName is treated as absent.
        val completeFeatureName = scheme.completeFeatureName?.takeIf { it.isNotBlank() }

        if (completeFeatureName != null && !columnIdPattern.matches(completeFeatureName)) {
            throw ValidationException(
                "Parent '$id': completeFeatureName '$completeFeatureName' must match ${columnIdPattern.pattern} (column-id safe)."
            )
        }

        // Scheme none discards any listed regions and skips all region checks, though the feature
        // name was already validated.
        if (scheme.scheme == Scheme.none) {
            return Parent.withSchemeAndRegions(parent, Scheme.none, completeFeatureName, emptyList())
        }

        if (scheme.regions.isEmpty()) {
            throw ValidationException("Parent '$id': scheme '${scheme.scheme}' requires a non-empty region list.")
        }

        for (region in scheme.regions) {
            validateRegion(sequenceLength, id, region)
            for (child in region.children) {
                validateRegion(sequenceLength, id, child)
                if (child.children.isNotEmpty()) {
                    throw ValidationException(
                        "Parent '$id': '${child.name}' is a sub-region of '${region.name}' and cannot carry sub-regions of its own — nesting is two levels."
                    )
                }
            }
            if (region.children.isNotEmpty()) {
                // Sorting by begin lets tiling be checked by ends meeting begins: a region [0, 30)
                // with children [0, 10) and [10, 30) passes, while [0, 10) and [12, 30) fails at
                // 10.
                val kids = region.children.sortedBy { it.begin }
                if (kids.first().begin != region.begin || kids.last().end != region.end) {
                    throw ValidationException(
                        "Parent '$id': sub-regions of '${region.name}' must tile it exactly — they span " +
                            "[${kids.first().begin}, ${kids.last().end}) but '${region.name}' is [${region.begin}, ${region.end})."
                    )
                }
                for (k in 0 until kids.size - 1) {
                    if (kids[k].end != kids[k + 1].begin) {
                        throw ValidationException(
                            "Parent '$id': sub-regions '${kids[k].name}' and '${kids[k + 1].name}' of '${region.name}' " +
                                "must tile it exactly; found a gap or overlap at ${kids[k].end}."
                        )
                    }
                }
            }
        }

        // Uniqueness spans top-level and sub-region names together, so a child cannot reuse
        // another region's name.
        val allNames = scheme.regions.flatMap { r -> listOf(r.name) + r.children.map { it.name } }
        if (allNames.toSet().size != allNames.size) {
            throw ValidationException("Parent '$id': region names must be unique (got $allNames).")
        }

        if (completeFeatureName != null && completeFeatureName in allNames) {
            throw ValidationException("Parent '$id': completeFeatureName '$completeFeatureName' collides with a region name.")
        }

        // Only top-level regions are checked for overlap; children are covered by the tiling
        // check. Touching ends such as [0, 10) and [10, 20) are allowed.
        val sorted = scheme.regions.sortedBy { it.begin }
        for (k in 0 until sorted.size - 1) {
            if (sorted[k].end > sorted[k + 1].begin) {
                throw ValidationException(
                    "Parent '$id': regions '${sorted[k].name}' and '${sorted[k + 1].name}' overlap."
                )
            }
        }

        // For vdj the sorted regions must also meet end to begin, but need not start at 0 or reach
        // the sequence end.
        if (scheme.scheme == Scheme.vdj) {
            for (k in 0 until sorted.size - 1) {
                if (sorted[k].end != sorted[k + 1].begin) {
                    throw ValidationException(
                        "Parent '$id': VDJ scheme requires a contiguous partition; gap between '${sorted[k].name}' and '${sorted[k + 1].name}'."
                    )
                }
            }
        }

        // Flattened in overlay order, each region followed by its children in their listed order,
        // not sorted.
        val flat = ArrayList<ParentRegion>()
        for (region in scheme.regions) {
            flat.addAll(
                listOf(ParentRegion(region.name, region.begin, region.end)) +
                    region.children.map { ParentRegion(it.name, it.begin, it.end) }
            )
        }
        return Parent.withSchemeAndRegions(parent, scheme.scheme, completeFeatureName, flat)
    }

    private fun validateRegion(sequenceLength: Int, parentId: String, region: RegionDef) {
        if (!columnIdPattern.matches(region.name)) {
            throw ValidationException(
                "Parent '$parentId': region name '${region.name}' must match ${columnIdPattern.pattern} (column-id safe)."
            )
        }
        // Bounds are half-open with 0 <= begin < end <= length; for length 10, [0, 10) passes
        // while [5, 5) and [8, 11) are rejected.
        if (region.begin < 0 || region.begin > sequenceLength || region.end < 0 || region.end > sequenceLength || region.begin >= region.end) {
            throw ValidationException(
                "Parent '$parentId': region '${region.name}' has invalid bounds " +
                    "[${region.begin}, ${region.end}) for parent length $sequenceLength."
            )
        }
    }
}
