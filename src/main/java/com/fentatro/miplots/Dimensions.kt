package com.fentatro.miplots

/** Plot dimensions  */
private data class Dimensions(val w: Double, val h: Double)
