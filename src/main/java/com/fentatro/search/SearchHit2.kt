package com.fentatro.search

/** The name MicRecordOldVersion uses for [SearchMatch]. */
typealias SearchHit2 = SearchMatch
