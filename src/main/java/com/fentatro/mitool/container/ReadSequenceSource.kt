package com.fentatro.mitool.container

/** The name OldRecordConverter uses for [HitSequenceSource]: a tag value cut from the read by its hit. */
typealias ReadSequenceSource = HitSequenceSource
