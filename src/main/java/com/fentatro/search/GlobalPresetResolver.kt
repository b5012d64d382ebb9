/*
 * Exposes Presets.globalResolver as a plain function from a name to its resolved value.
 */
package com.fentatro.search

import com.fentatro.mitool.Presets

class GlobalPresetResolver(receiver: Any) : (String) -> Any? {
    override fun invoke(name: String): Any? {
        return Presets.globalResolver(name)
    }
}
