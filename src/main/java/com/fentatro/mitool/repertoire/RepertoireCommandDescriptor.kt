/*
 * Defines the fixed set of repertoire commands, each a singleton that ties a params class and a
 * report class to the command string used in JSON. Jackson writes a descriptor as that string
 * through the @JsonValue getter and reads it back through fromString. Lookups scan `all` in order.
 */
package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fentatro.cli.CommandDescriptor
import com.fentatro.mitool.repertoire.align.RepertoireAlignReport
import com.fentatro.mitool.repertoire.assemble.RepertoireAssembleReport
import com.fentatro.mitool.repertoire.assign.RepertoireAssignReport
import com.fentatro.mitool.repertoire.callmutations.RepertoireCallMutationsReport
import kotlin.jvm.JvmStatic
import kotlin.reflect.KClass

sealed class RepertoireCommandDescriptor<P : RepertoireParams, R : RepertoireReport>(
    override val paramClass: KClass<P>,
    override val reportClass: KClass<R>,
    @get:JsonValue
    override val command: String
) : CommandDescriptor<P, R> {

    object AlignCmd : RepertoireCommandDescriptor<AlignParams, RepertoireAlignReport>(
        AlignParams::class, RepertoireAlignReport::class, "align"
    )

    object AssembleCmd : RepertoireCommandDescriptor<AssembleParams, RepertoireAssembleReport>(
        AssembleParams::class, RepertoireAssembleReport::class, "assemble"
    )

    object CallMutationsCmd : RepertoireCommandDescriptor<CallMutationsParams, RepertoireCallMutationsReport>(
        CallMutationsParams::class, RepertoireCallMutationsReport::class, "call-mutations"
    )

    object AssignCmd : RepertoireCommandDescriptor<AssignParams, RepertoireAssignReport>(
        AssignParams::class, RepertoireAssignReport::class, "assign"
    )


    companion object {
        /**
         * Builds a fresh array on every read, so callers can't change a shared list; findByCommand
         * depends on this order.
         */
        val all
            get() = arrayOf(
                AlignCmd,
                AssembleCmd,
                CallMutationsCmd,
                AssignCmd
            )

        /**
         * Jackson's entry point, so an unmatched string fails deserialization: "callMutations"
         * throws because the stored command is "call-mutations".
         */
        @JvmStatic
        @JsonCreator
        fun fromString(s: String) = findByCommand(s)
            ?: throw IllegalArgumentException("Unknown repertoire command: $s")

        /**
         * Returns null instead of throwing, for callers that want to test a string first.
         */
        fun findByCommand(s: String) =
            all.firstOrNull { it.command == s }
    }
}
