/*
 * Serves clusters to several readers through the shared started flag. The first port created reads
 * the live tee branch, wrapped with progress reporting when the source is a ReportingOutputPort.
 * Each later port reads a ClusterCacheBuilder over cacheFile, in chunks of 100. Closing shuts the
 * branch if it is still open and deletes the cache file.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.util.CountingOutputPort
import cc.redberry.pipe.util.TBranchOutputPort
import cc.redberry.pipe.util.buffered
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps.Cluster
import com.fentatro.util.CanReportProgress
import java.nio.file.Path
import kotlin.jvm.internal.Ref

class CachedClusterPortFactory(
    private val started: Ref.BooleanRef,
    private val source: OutputPort<*>,
    private val branch: TBranchOutputPort<Cluster>,
    private val cacheFile: Path,
    private val keyLength: Int,
    private val config: CacheConfig,
    private val counter: CountingOutputPort<*>
) : OutputPortFactory<Cluster> {
    private val bufferSize = 1
    private val chunkSize = 100

    // The first port reads the live branch; every later port replays the clusters from the cache file.
    override fun createPort(): OutputPort<Cluster> {
        return if (!started.element) {
            started.element = true;
            if (source is ReportingOutputPort<*>) {
                ProgressPorts.withProgress(branch.buffered(bufferSize), source as CanReportProgress)
            } else {
                branch.buffered(bufferSize)
            }
        } else {
            // A second port may only be created once the branch is closed; otherwise check throws
            // IllegalStateException.
            check(branch.isClosed) { "First result from cache must be read entirely before calling the next time" }
            val cache = ClusterCacheBuilder(Cluster::class.java, keyLength, config.createKey())
                .build(cacheFile, chunkSize)
            // Caps the cached stream at the count the counting port has recorded, so 250 counted
            // clusters allow at most 250 to be taken.
            CountingPorts.limit(cache, counter.count)
        }
    }

    override fun close() {
        if (!branch.isClosed) {
            branch.close()
        }
        // Runs even if no cached port was ever created, and the boolean that delete returns is
        // ignored.
        cacheFile.toFile().delete()
    }
}
