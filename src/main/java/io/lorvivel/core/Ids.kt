package io.lorvivel.core

/**
 * A gene library: its name, taxon and, when computed, the checksum of its genes. Ids order by
 * name, taxon, then checksum bytes (a missing checksum first).
 */
class VDJCLibraryId @JvmOverloads constructor(
    val name: String,
    val taxonId: Long,
    val checksum: ByteArray? = null
) : Comparable<VDJCLibraryId> {
    override fun compareTo(other: VDJCLibraryId): Int {
        val c = compareValuesBy(this, other, { it.name }, { it.taxonId })
        if (c != 0) return c
        val a = checksum ?: return if (other.checksum == null) 0 else -1
        val b = other.checksum ?: return 1
        return java.util.Arrays.compare(a, b)
    }

    override fun equals(other: Any?) = other is VDJCLibraryId && name == other.name &&
            taxonId == other.taxonId && checksum.contentEquals(other.checksum)

    override fun hashCode() = (name.hashCode() * 31 + taxonId.hashCode()) * 31 + checksum.contentHashCode()

    override fun toString() = "$name:$taxonId" + (checksum?.joinToString("", ":") { "%02x".format(it) } ?: "")
}

/** A gene of a library. */
data class VDJCGeneId(val libraryId: VDJCLibraryId, val geneName: GeneVariantName) : Comparable<VDJCGeneId> {
    /** Same as [geneName]. */
    val name: GeneVariantName get() = geneName

    override fun compareTo(other: VDJCGeneId) =
        compareValuesBy(this, other, { it.libraryId }, { it.geneName })
}
