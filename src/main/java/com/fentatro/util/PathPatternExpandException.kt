package com.fentatro.util

/**
 * Unchecked, so callers need not declare it.
 */
class PathPatternExpandException(msg: String) : RuntimeException(msg)
