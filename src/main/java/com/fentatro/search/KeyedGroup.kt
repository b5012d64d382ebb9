package com.fentatro.search

import cc.redberry.pipe.util.CountingOutputPort

/** The records of one group (see [PortGrouping]); [count] is the number taken so far. */
interface KeyedGroup<T : Any, K> : CountingOutputPort<T> {
    fun key(): K
}
