/*
 * Names the three mitool commands and links each one's parameter class, report class and command
 * string. Jackson writes a descriptor as that string and reads it back through fromString.
 */
package com.fentatro.mitool

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fentatro.cli.CommandDescriptor
import com.fentatro.mitool.cli.Consensus
import com.fentatro.mitool.cli.Parse
import com.fentatro.mitool.cli.RefineTags
import com.fentatro.mitool.report.ConsensusReport
import com.fentatro.mitool.report.ParseCmdReport
import com.fentatro.mitool.report.TagCorrectionCmdReport
import kotlin.reflect.KClass

sealed class MiToolCommandDescriptor<P : MiToolParams, R : MiToolReport>(
    override val paramClass: KClass<P>,
    override val reportClass: KClass<R>,
    @get:JsonValue override val command: String
) : CommandDescriptor<P, R> {

    object ParseCmd : MiToolCommandDescriptor<Parse.Params, ParseCmdReport>(
        paramClass = Parse.Params::class,
        reportClass = ParseCmdReport::class,
        command = "parse"
    )

    object RefineTagsCmd : MiToolCommandDescriptor<RefineTags.Params, TagCorrectionCmdReport>(
        paramClass = RefineTags.Params::class,
        reportClass = TagCorrectionCmdReport::class,
        command = "refine-tags"
    )

    object ConsensusCmd : MiToolCommandDescriptor<Consensus.Params, ConsensusReport>(
        paramClass = Consensus.Params::class,
        reportClass = ConsensusReport::class,
        command = "consensus"
    )

    companion object {
        /**
         * The JsonCreator lets Jackson turn that string back into the matching singleton.
         */
        @JvmStatic
        @JsonCreator
        fun fromString(name: String) = findByCommand(name)

        /**
         * The match is exact, so "refine-tags" gives RefineTagsCmd but "refine_tags" or "Parse"
         * throws IllegalArgumentException. A new descriptor object that is not added to this list
         * can be written but never read back.
         */
        private fun findByCommand(command: String) =
            listOf(ParseCmd, RefineTagsCmd, ConsensusCmd).firstOrNull { it.command == command }
                ?: throw IllegalArgumentException("Unknown command: $command")
    }

}
