/*
 * Picks the consensus parameters for the zero-based round number from the bundle, and fails
 * validation when the bundle has too few rounds.
 */
package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException
import com.fentatro.mitool.MiToolParamsBundle
import com.fentatro.mitool.cli.Consensus.CmdBase
import com.fentatro.mitool.cli.Consensus.Params

class ConsensusRoundSelector(private val base: CmdBase) : (MiToolParamsBundle) -> Params {
    override fun invoke(bundle: MiToolParamsBundle): Params {
        if (base.roundNumber >= bundle.consensus.size)
            // The message shows the round one-based, so roundNumber 2 prints 3.
            throw ValidationException("No parameters for ${base.roundNumber + 1}", false)
        return bundle.consensus[base.roundNumber]
    }
}
