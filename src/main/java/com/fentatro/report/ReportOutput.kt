package com.fentatro.report

import com.fentatro.search.Formats

/** The report writer under the name some report classes import. */
typealias ReportOutput = Formats
