/*
 * Holds a named gene library, keyed by gene variant name, together with its source data, path and
 * resolver. Genes enter through the companion's createGene or addGene, which put them in the map
 * and clear the cached checksum. computeChecksum lazily hashes all genes with MD5, sorted by their
 * data, using the scheme chosen by checksumVersion; the result feeds libraryId, which also decides
 * how libraries compare.
 */
package com.fentatro.search

import com.fentatro.app.ApplicationException
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.VDJCGene
import io.lorvivel.core.VDJCLibraryId
import io.lorvivel.dto.VDJCGeneData
import io.lorvivel.dto.VDJCLibraryData
import org.apache.http.util.ByteArrayBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest

class GeneLibrary(
    val libraryData: VDJCLibraryData,
    val name: String,
    val resolver: PathResolver,
    val path: Path?
) : Comparable<GeneLibrary> {
    /**
     * Keyed by gene name, so adding a gene under an existing name replaces the earlier one.
     */
    private val genes=HashMap<GeneVariantName,VDJCGene>()
    /**
     * Volatile so the unlocked null check in computeChecksum sees a value set by another thread;
     * null means not yet computed or invalidated.
     */
    @Volatile
    private var checksum:ByteArray?=null

    private fun appendString(buffer: ByteArrayBuffer,s:String)
    {
        appendBytes(buffer,s.toByteArray(StandardCharsets.UTF_8))
    }

    private fun appendBytes(buffer: ByteArrayBuffer,bs:ByteArray)
    {
        buffer.append(bs,0,bs.size)
    }

    fun computeChecksum():ByteArray?{
        // Double-checked: the lock is taken only while no checksum is cached, and the check is
        // repeated inside it so only one thread computes it.
        if(checksum==null) {
            synchronized(this) {
                if(checksum==null) {
                    // Sorting by gene data makes the digest independent of the hash map's
                    // iteration order.
                    val genes = allGenes().sortedWith(GeneDataComparator())
                    val digest = MessageDigest.getInstance("MD5")

                    checksum = when (libraryData.checksumVersion) {
                        // digest of the concatenated wrapping-feature sequences
                        0 -> {
                            // Each gene's wrapping feature is appended as text, and the whole
                            // string is hashed once.
                            val buff = StringBuilder()
                            genes.forEach {
                                val wrappingGeneFeature = it.referencePoints.wrappingGeneFeature
                                buff.append(it.getFeature(wrappingGeneFeature))
                            }
                            val buffstr = buff.toString()
                            val bytes = buffstr.toByteArray(StandardCharsets.UTF_8)
                            digest.digest(bytes)
                        }
                        // per gene: name, type, alias flag, reliable regions, sequence and reference points
                        1 -> {
                            // One reused buffer: after each gene its bytes go into the digest and
                            // it is cleared, so the digest covers all genes in sorted order.
                            val buff = ByteArrayBuffer(1024)
                            genes.forEach {gene->
                                appendString(buff, gene.name.name)
                                buff.append(
                                    when (gene.data.type) {
                                        VDJCGeneData.Type.primary -> 0
                                        VDJCGeneData.Type.alternative -> 1
                                    }
                                )
                                // Only aliases add a byte here; non-alias genes add nothing for
                                // this flag.
                                if(gene.data.isAlias){
                                    buff.append(1)
                                }
                                val alleleInfo = gene.data.alleleInfo
                                if (alleleInfo != null) {
                                    alleleInfo.reliableRegions.features.forEach {
                                        it.regions.forEach {
                                            buff.append(it.begin.basicPoint.index)
                                            buff.append(it.begin.offset)
                                            buff.append(it.end.basicPoint.index)
                                            buff.append(it.end.offset)
                                        }
                                    }
                                }
                                appendString(buff, gene.getFeature(gene.referencePoints.wrappingGeneFeature).toString())
                                gene.referencePoints.points.forEach {
                                    buff.append(it)
                                }
                                digest.update(buff.toByteArray())
                                buff.clear()
                            }
                            digest.digest()
                        }
                        else -> {
                            throw ApplicationException("Don't support library with checksumVersion ${libraryData.checksumVersion}")
                        }
                    }
                }
            }
        }
        return checksum
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    fun allGenes():Collection<VDJCGene>{
        return genes.values
    }

    fun primaryGenes():Collection<VDJCGene>{
        return genes.values.filter { it.isPrimary }
    }

    /**
     * Only primary genes are considered; a gene matches if its chains intersect the requested
     * ones.
     */
    fun genesForChains(chains: Chains):Collection<VDJCGene>{
        return primaryGenes().filter {
            it.chains.intersects(chains)
        }
    }

    fun getGene(name:GeneVariantName):VDJCGene{
        val ret = genes.get(name)
        if(ret==null){
            throw GeneNotFoundException(name, this)
        }
        return ret
    }
    fun containsGene(name: GeneVariantName):Boolean{
        return genes.containsKey(name)
    }

    /**
     * Includes the checksum, so this may compute it; libraryIdNoChecksum avoids that.
     */
    fun libraryId(): VDJCLibraryId {
        return VDJCLibraryId(name, libraryData.taxonId, computeChecksum())
    }

    fun libraryIdNoChecksum():VDJCLibraryId{
        return VDJCLibraryId(name,libraryData.taxonId)
    }
    companion object GeneFactory {
        @JvmStatic
        fun createGene(library: GeneLibrary, data: VDJCGeneData): VDJCGene {
            try {
                // The base sequence is resolved against the library's path and the resolver's
                // working directory.
                val provider = data.baseSequence.resolve(library.path, library.resolver.workingDirectory())
                // With allele info the sequence comes from mutating the base; otherwise
                // anchorPoints must be non-null and become the reference points.
                val sequence = if(data.alleleInfo!=null){
                    data.alleleInfo.mutate(provider, data.geneType)
                }else {
                    val builder = ReferencePointsBuilder()
                    for (entry in data.anchorPoints!!.entries) {
                        builder.add(entry.key, entry.value.toInt())
                    }
                    val points = builder.build()
                    ReferencedPartitionedSequence.Factory.create(provider, points)
                }
                val name = data.name
                val gene = VDJCGene(library, data, NamedFeatureSequence(sequence, name))
                // Registering here puts every created gene into the library and resets its
                // checksum.
                addGene(library, gene)
                return gene
            } catch (ex: IllegalArgumentException) {
                // Rewrapped so the failing gene's name appears in the message, with the cause
                // kept.
                throw IllegalArgumentException("Error parsing gene: ${data.name}", ex)
            }
        }

        @JvmStatic
        fun addGene(library:GeneLibrary,gene: VDJCGene){
            library.genes.put(gene.name,gene)
            // Clearing under the library lock works with computeChecksum, so the next call
            // recomputes over the new gene set.
            synchronized(library){
                library.checksum=null
            }
        }
    }

    /**
     * Compares by the full library id, which computes the checksums of both libraries.
     */
    override fun compareTo(other: GeneLibrary): Int {
        return this.libraryId().compareTo(other.libraryId())
    }
}
