package com.fentatro.mitool.refinement.gfilter

/** Report of a histogram-threshold operator, under the name the report columns use. */
typealias GenericHistOpReport = HistOpReport
