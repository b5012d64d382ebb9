/*
 * Writes a repertoire file in a fixed order: begin magic and header, Variant records, AaVariant
 * records, the footer object, then a trailer and end magic. The phase field enforces this order,
 * so writeHeader comes first and every writeVariant precedes any writeAaVariant; close seals
 * whichever section is still open.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.repertoire.container.Variant
import java.nio.file.Path

class RepertoireWriter(path: Path) : AutoCloseable {
    private val sinkSettings = RecordSinkSettings(3)
    private val file = RecordFileWriter(path)
    private var out: RecordOutput? = file.headerOutput()
    private var varR: BufferedRecordSink<Variant>.RecordSinkSession? = null
    private var aaR: BufferedRecordSink<AaVariant>.RecordSinkSession? = null

    private var varCount = 0L
    private var aaCount = 0L
    private var aaOff = 0L
    private var phase = 0        // 0=hdr, 1=var, 2=aa, 3=closed
    private var footer = RepertoireFooter()

    /** Sets the footer that [close] writes after the records. */
    fun setFooter(footer: RepertoireFooter) {
        this.footer = footer
    }

    /**
     * Allowed only once, from phase 0; the variant sink opens right after the header, so variant
     * records start where the header ends.
     */
    fun writeHeader(header: RepertoireHeader) {
        check(phase == 0)
        (out ?: throw IllegalStateException()).use { output ->
            output.write(RvarFileMarkers.beginMagic)
            output.writeObject(header)
        }
        out = null
        varR = file.openSink(sinkSettings)
        phase = 1
    }

    fun writeVariant(v: Variant) {
        check(phase == 1) { "writeVariant must precede the aa section" }
        varCount++
        varR!!.write(v)
    }

    fun writeAaVariant(v: AaVariant) {
        // The first aa record closes the variant section; called from phase 0 or 3, the check
        // below throws instead.
        if (phase == 1) advanceToAa()
        check(phase == 2)
        aaCount++
        aaR!!.write(v)
    }

    private fun advanceToAa() {
        varR!!.close(); varR = null
        // Offset where the aa section begins, kept for the trailer.
        aaOff = file.currentPosition()
        aaR = file.openSink(sinkSettings)
        phase = 2
    }

    override fun close() {
        when (phase) {
            1 -> {advanceToAa(); aaR!!.close(); aaR = null}
            2 ->{aaR!!.close(); aaR = null}
            // No header was written, so the file is closed with no footer or trailer.
            0 -> {out = null; file.close(); phase = 3; return}
            else-> return
        }
        val footerStart = file.currentPosition()
        file.openOutput().use { it.writeObject(footer) }
        // The trailer is four longs (32 bytes) followed by end magic, a fixed size that the reader
        // counts back from the end of the file.
        file.openOutput().use { output ->
            output.writeLong(varCount)
            output.writeLong(aaOff)
            output.writeLong(aaCount)
            output.writeLong(footerStart)
            output.write(RvarFileMarkers.endMagic)
        }
        file.close()
        phase = 3
    }
}
