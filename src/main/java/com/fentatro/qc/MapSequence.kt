/*
 * Builds a per-record function that rebuilds a record with its sequence replaced by the output of
 * a wrapped sequence provider. The provide method resolves the inner provider once for the given
 * global context. Each call of the returned function then runs that provider with the same record
 * and local context, inside transformSequence.
 */
package com.fentatro.qc

import com.fentatro.core.sequence.NSequenceWithQuality

data class MapSequence(private val provider: LocalProviderFactory<NSequenceWithQuality>):
    LocalProviderFactory<MiExprRecord> {

    override fun provide(globalContext: GlobalContext): (MiExprRecord, LocalContext) -> MiExprRecord {
        // Resolved outside the lambda, so every record reuses one inner function instead of
        // calling provide again per record.
        val function = provider.provide(globalContext)
        return { exprRecord, localContext ->
            MiExprRecord(exprRecord.record.transformSequence { quality ->
                applyFunction(function, exprRecord, localContext, quality)
            })
        }
    }

    private fun applyFunction(provider: (MiExprRecord, LocalContext) -> NSequenceWithQuality,
                              exprRecord: MiExprRecord,
                              localContext: LocalContext,
                              sequence: NSequenceWithQuality): NSequenceWithQuality {
        return provider(exprRecord, localContext)
    }
}
