/*
 * Holds one parameter set per repertoire command; each field defaults to its class's no-argument
 * constructor, and the JSON keys use "callMutations", not "call-mutations".
 */
package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonProperty

data class RepertoireParamsBundle(
    @JsonProperty("align") val align: AlignParams = AlignParams(),
    @JsonProperty("assemble") val assemble: AssembleParams = AssembleParams(),
    @JsonProperty("callMutations") val callMutations: CallMutationsParams = CallMutationsParams(),
    @JsonProperty("assign") val assign: AssignParams = AssignParams(),
)
