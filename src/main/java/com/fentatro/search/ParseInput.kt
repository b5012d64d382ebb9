package com.fentatro.search

/** A read as [com.fentatro.mitool.tag.TagParsePipeline.Input] takes it, with what comes along with it. */
class ParseInput(val sequence: ReadSequences, val extra: Any?, val quality: Any?)
