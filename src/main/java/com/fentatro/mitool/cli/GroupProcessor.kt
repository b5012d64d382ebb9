/*
 * Turns each grouped port into a consensus command group. It splits the group's records by weight
 * and counts groups in the shared report builder.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import cc.redberry.pipe.util.asSequence
import com.fentatro.mitool.report.ConsensusReport
import com.fentatro.search.GroupOutputPort

class GroupProcessor(
    private val reportBuilder: ConsensusReport.Builder,
    private val params: Consensus.Params
) : Processor<Any, Any> {

    override fun process(group: Any): Any {
        val grp = group as GroupOutputPort
        reportBuilder.groups.incrementAndGet()
        val (goodReads, badReads) = grp.asSequence()
            .partition { it.weight >= params.parameters.minRecordWeightForUse }
        reportBuilder.inputReads.addAndGet(goodReads.size.toLong())
        return Consensus.Cmd.Group(
            grp.key(),
            goodReads,
            badReads
        )
    }
}
