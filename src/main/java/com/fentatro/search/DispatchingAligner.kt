/*
 * Routes each tuple by read count, one read to singleAligner and two to pairedAligner, rejecting
 * any other count, and keeps both delegates in step for the listener, genes and initialization.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.valrevo.vdjaligners.VDJCAligner
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import io.lorvivel.core.VDJCGene

class DispatchingAligner(
    parameters: VDJCAlignerParameters,
    private val singleAligner: VDJCAligner,
    private val pairedAligner: VDJCAligner
) : VDJCAligner(parameters) {
    override fun align(tuple: NSQTuple) = when (tuple.size()) {
        1 -> singleAligner.align(tuple)
        2 -> pairedAligner.align(tuple)
        else -> throw ValidationException("Expected 1 or 2 reads, got ${tuple.size()}")
    }

    /**
     * The listener is handed to both delegates only; the base class is not given it.
     */
    override fun setEventsListener(listener: AlignmentListener) {
        singleAligner.setEventsListener(listener)
        pairedAligner.setEventsListener(listener)
    }

    /**
     * Both delegates get every gene; the returned index comes from this aligner's own registry.
     */
    override fun addGene(gene: VDJCGene): Int {
        singleAligner.addGene(gene)
        pairedAligner.addGene(gene)
        return super.addGene(gene)
    }

    override fun initialize() {
        singleAligner.ensureInitialized()
        pairedAligner.ensureInitialized()
    }
}
