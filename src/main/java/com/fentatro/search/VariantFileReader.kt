/*
 * Opens a repertoire file, reads the header from the start and the counts, offsets and footer via
 * the fixed-size trailer at the end, then serves each record section as its own port. All metadata
 * is read in the constructor; if any step fails, the channel is closed before the error
 * propagates.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.app.ApplicationException
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.search.RvarFileMarkers.checkBeginMagic
import com.fentatro.search.RvarFileMarkers.checkEndMagic
import java.nio.file.Files
import java.nio.file.Path

class VariantFileReader(path: Path) : AutoCloseable {
    private val channel: AbstractMicFileChannelAccessor = AbstractMicFileChannelAccessor(path, 3)

    val header: RepertoireHeader
    val footer: RepertoireFooter
    val variantCount: Long

    private val variantsOffset: Long
    private val aaVariantsOffset: Long

    init {
        try {
            if (Files.size(path) < RvarFileMarkers.headerSize) {
                throw ApplicationException("Malformed *.rvar file.")
            }

            val variantCount: Long
            val aaVariantsOffset: Long

            // Header follows the begin magic at the start of the file.
            header = channel.openInput().use { input ->
                input.checkBeginMagic()
                input.readObjectNotNull<RepertoireHeader>()
            }
            // Variant records begin directly after the header, matching where the writer opens its
            // first sink.
            variantsOffset = channel.currentPosition()
            channel.checkEndMagic()

            // 32 trailer bytes (variantCount + aaVariantsOffset + aaVariantCount + footerOffset)
            // followed by EndMagic, in that order.
            val footerOffset = channel.openInputAt(
                -32L - RvarFileMarkers.endMagic.size
            ).use { input ->
                variantCount = input.readLong()
                aaVariantsOffset = input.readLong()
                // The third long, the aa record count, is skipped; the fourth, the footer offset,
                // becomes the block's value.
                input.readLong()
                input.readLong()
            }

            footer = channel.openInputAt(footerOffset).use { input ->
                input.readObjectNotNull<RepertoireFooter>()
            }

            // Trailer values pass through locals and reach the properties only once every read has
            // succeeded.
            this.variantCount = variantCount
            this.aaVariantsOffset = aaVariantsOffset
        } catch (e: Throwable) {
            channel.close()
            throw e
        }
    }

    /**
     * Reading starts at the offset found just after the header.
     */
    fun variants(): OutputPort<Variant> =
        channel.openRecordPort(Variant::class.java, variantsOffset, 3)

    /**
     * Reading starts at the aa offset taken from the trailer.
     */
    fun aaVariants(): OutputPort<AaVariant> =
        channel.openRecordPort(AaVariant::class.java, aaVariantsOffset, 3)

    override fun close() = channel.close()

}
