/*
 * Plugs SequenceQuality into the shared quality builder: extractData reads a quality's bytes, and
 * createSequence wraps a byte array back into a quality.
 */
package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

public final class SequenceQualityBuilder extends AbstractSequenceQualityBuilder {
    public SequenceQualityBuilder() {
        super();
    }

    private SequenceQualityBuilder(byte[] data, int size) {
        super(data, size);
    }

    @Override
    public final SequenceQualityBuilder clone() {
        // Clones the data array, so the copy and the original can grow independently.
        return new SequenceQualityBuilder((byte[])this.data.clone(), this.size);
    }

    @Override
    public final AbstractSequenceQualityBuilder copy() {
        return this.clone();
    }

    @Override
    final byte[] extractData(SequenceData u) {
        return ((SequenceQuality)u).data;
    }

    @Override
    final SequenceData createSequence(byte[] byteArray) {
        return new SequenceQuality(byteArray, true);
    }
}
