package com.fentatro.search

/** The evidence tables read through [DelimitedFiles]. */
typealias TableReader = DelimitedFiles
