package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.map
import com.fentatro.mitool.container.MicRecord

/**
 * Groups runs of consecutive records with equal [key]s (the input must have them together, e.g.
 * sorted by the grouping tags), through [GroupedPorts.groupBy]. Each group is read whole before it
 * is given out.
 */
fun OutputPort<MicRecord>.map(key: (MicRecord) -> List<Rank>): OutputPort<GroupOutputPort> =
    GroupedPorts.groupBy(this, key).map { GroupOutputPort(it.key, it.items) }
