package com.fentatro.search;

import io.lorvivel.core.VDJCGene;

/** Something that stands for a hit of one reference gene. */
public interface GeneHit {
    VDJCGene getGene();
}
