package com.fentatro.miplots.stat.util

/** Reference group of a comparison: the value of the group column that the other groups are compared with. */
data class RefGroup(val value: Any?)
