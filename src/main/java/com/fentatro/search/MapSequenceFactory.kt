/*
 * Maps each record to a new one via ReadSegment.transform, using a sequence computed from the
 * original record.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

data class MapSequenceFactory(
  private val provider: LocalProviderFactory<NSequenceWithQuality>
) : LocalProviderFactory<ExprRecord> {
   override fun provide(ctx: GlobalCtx): (ExprRecord, LocalContext) -> ExprRecord {
    val transform = provider.provide(ctx)

    // This ctx shadows the global one, so transform gets the per-record context.
    return { e: ExprRecord, ctx: LocalContext ->
      ExprRecord(e.record.transform { transform(e, ctx) })
    }
  }

  override fun toString(): String = "MapSequence(provider=$provider)"
}
