package com.fentatro.search

/** Thrown by [LicenseResult.getValue] on an error result; carries that [error]. */
class LicenseException(@JvmField val error: LicenseError) : RuntimeException(error.toString())
