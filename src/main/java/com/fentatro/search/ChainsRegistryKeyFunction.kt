/*
 * Formats an entry as its label text, a colon, then the chain's name.
 */
package com.fentatro.search

object ChainsRegistryKeyFunction : Function1<ChainsRegistry.Entry, CharSequence> {
    override fun invoke(code: ChainsRegistry.Entry): CharSequence {
        return code.label.toString() + ':' + code.chain.name
    }
}
