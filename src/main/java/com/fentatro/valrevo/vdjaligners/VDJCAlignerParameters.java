package com.fentatro.valrevo.vdjaligners;

import com.fentatro.core.PairedEndReadsLayout;
import com.fentatro.core.merger.MergerParameters;
import io.lorvivel.core.GeneFeature;
import io.lorvivel.core.GeneType;

/**
 * Settings of the VDJC aligners: how each gene type is aligned, how hits combine into an alignment
 * (minSumScore: the least total of the top hits), how paired reads are laid out and merged, and
 * which incomplete or chimeric alignments are kept.
 */
public final class VDJCAlignerParameters {
    private final KGeneAlignmentParameters vAlignerParameters;
    private final DAlignerParameters dAlignerParameters;
    private final KGeneAlignmentParameters jAlignerParameters;
    private final KGeneAlignmentParameters cAlignerParameters;
    private final VJAlignmentOrder vjAlignmentOrder;
    private final boolean includeDScore;
    private final boolean includeCScore;
    private final float minSumScore;
    private final PairedEndReadsLayout readsLayout;
    private final MergerParameters mergerParameters;
    private final boolean allowPartialAlignments;
    private final boolean allowNoCDR3PartAlignments;
    private final boolean allowChimeras;
    private final boolean saveOriginalSequence;
    private final boolean smartForceEdgeAlignments;
    private final VDJCLibraryStructure libraryStructure;
    private final int alignmentBoundaryTolerance;
    private final int minChimeraDetectionScore;
    private final int vjOverlapWindow;
    private final int retriesForPartialAlignments;
    private final int retriesAlignmentOfNotCoveredPart;

    public VDJCAlignerParameters(KGeneAlignmentParameters vAlignerParameters, DAlignerParameters dAlignerParameters,
                                 KGeneAlignmentParameters jAlignerParameters, KGeneAlignmentParameters cAlignerParameters,
                                 VJAlignmentOrder vjAlignmentOrder, boolean includeDScore, boolean includeCScore,
                                 float minSumScore, PairedEndReadsLayout readsLayout, MergerParameters mergerParameters,
                                 boolean allowPartialAlignments, boolean allowNoCDR3PartAlignments, boolean allowChimeras,
                                 boolean saveOriginalSequence, boolean smartForceEdgeAlignments,
                                 VDJCLibraryStructure libraryStructure, int alignmentBoundaryTolerance,
                                 int minChimeraDetectionScore, int vjOverlapWindow,
                                 int retriesForPartialAlignments, int retriesAlignmentOfNotCoveredPart) {
        this.vAlignerParameters = vAlignerParameters;
        this.dAlignerParameters = dAlignerParameters;
        this.jAlignerParameters = jAlignerParameters;
        this.cAlignerParameters = cAlignerParameters;
        this.vjAlignmentOrder = vjAlignmentOrder;
        this.includeDScore = includeDScore;
        this.includeCScore = includeCScore;
        this.minSumScore = minSumScore;
        this.readsLayout = readsLayout;
        this.mergerParameters = mergerParameters;
        this.allowPartialAlignments = allowPartialAlignments;
        this.allowNoCDR3PartAlignments = allowNoCDR3PartAlignments;
        this.allowChimeras = allowChimeras;
        this.saveOriginalSequence = saveOriginalSequence;
        this.smartForceEdgeAlignments = smartForceEdgeAlignments;
        this.libraryStructure = libraryStructure;
        this.alignmentBoundaryTolerance = alignmentBoundaryTolerance;
        this.minChimeraDetectionScore = minChimeraDetectionScore;
        this.vjOverlapWindow = vjOverlapWindow;
        this.retriesForPartialAlignments = retriesForPartialAlignments;
        this.retriesAlignmentOfNotCoveredPart = retriesAlignmentOfNotCoveredPart;
    }

    public KGeneAlignmentParameters getVAlignerParameters() {
        return vAlignerParameters;
    }

    public KGeneAlignmentParameters getJAlignerParameters() {
        return jAlignerParameters;
    }

    /** Null when D genes are not aligned. */
    public DAlignerParameters getDAlignerParameters() {
        return dAlignerParameters;
    }

    /** The parameters of V, J or C; null for D and for C when C genes are not aligned. */
    public KGeneAlignmentParameters getVJCGeneAlignerParameters(GeneType type) {
        switch (type) {
            case Variable:
                return vAlignerParameters;
            case Joining:
                return jAlignerParameters;
            case Constant:
                return cAlignerParameters;
            default:
                return null;
        }
    }

    /** The gene part aligned for the type, or null when the type is not aligned. */
    public GeneFeature getFeatureToAlign(GeneType type) {
        if (type == GeneType.Diversity)
            return dAlignerParameters == null ? null : dAlignerParameters.getGeneFeatureToAlign();
        KGeneAlignmentParameters p = getVJCGeneAlignerParameters(type);
        return p == null ? null : p.getGeneFeatureToAlign();
    }

    public int getMaxHits(GeneType type) {
        if (type == GeneType.Diversity)
            return dAlignerParameters.getMaxHits();
        return getVJCGeneAlignerParameters(type).getMaxHits();
    }

    public float getRelativeMinScore(GeneType type) {
        if (type == GeneType.Diversity)
            return dAlignerParameters.getRelativeMinScore();
        return getVJCGeneAlignerParameters(type).getRelativeMinScore();
    }

    public VJAlignmentOrder getVJAlignmentOrder() {
        return vjAlignmentOrder;
    }

    public boolean doIncludeDScore() {
        return includeDScore;
    }

    public boolean doIncludeCScore() {
        return includeCScore;
    }

    public float getMinSumScore() {
        return minSumScore;
    }

    public PairedEndReadsLayout getReadsLayout() {
        return readsLayout;
    }

    public MergerParameters getMergerParameters() {
        return mergerParameters;
    }

    public boolean getAllowPartialAlignments() {
        return allowPartialAlignments;
    }

    public boolean getAllowNoCDR3PartAlignments() {
        return allowNoCDR3PartAlignments;
    }

    public boolean isAllowChimeras() {
        return allowChimeras;
    }

    public boolean isSaveOriginalSequence() {
        return saveOriginalSequence;
    }

    public boolean isSmartForceEdgeAlignments() {
        return smartForceEdgeAlignments;
    }

    public VDJCLibraryStructure getLibraryStructure() {
        return libraryStructure;
    }

    /** How close to a read end an alignment may stop and still count as reaching it. */
    public int getAlignmentBoundaryTolerance() {
        return alignmentBoundaryTolerance;
    }

    /** Hits of two reads count as a chimera only if each read has a hit scoring above this. */
    public int getMinChimeraDetectionScore() {
        return minChimeraDetectionScore;
    }

    /** How far V and J may overlap on a read. */
    public int getVJOverlapWindow() {
        return vjOverlapWindow;
    }

    public int getRetriesForPartialAlignments() {
        return retriesForPartialAlignments;
    }

    public int getRetriesAlignmentOfNotCoveredPart() {
        return retriesAlignmentOfNotCoveredPart;
    }
}
