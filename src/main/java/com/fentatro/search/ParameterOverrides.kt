package com.fentatro.search

/** Overrides of parameter fields by dotted paths (`-O a.b=value`): the same thing as [ObjectOverrider]. */
typealias ParameterOverrides = ObjectOverrider
