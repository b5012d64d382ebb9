/*
 * Immutable metric event describing the main input of a run: hashes of the input file, of its
 * name, of the preset and of the sample pattern, the file size, an optional sample list and a
 * preliminary flag, on top of whatever MetricEvent holds. Instances come only from the builder:
 * builder() or Jackson fills a MetricEventInputsBuilderImpl, whose build() hands itself to the
 * protected constructor, which copies each builder field. equals, hashCode and toString first
 * delegate to MetricEvent and then cover the seven fields declared here, so all three must be
 * updated together when a field is added.
 */
package com.fentatro.milm.metric;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

@JsonDeserialize(builder = MetricEventInputs.MetricEventInputsBuilderImpl.class)
public final class MetricEventInputs extends MetricEvent {
    /**
     * Whether the event is preliminary; omitted from JSON when {@code false}.
     */
    @JsonProperty("preliminary")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    final boolean preliminary;
    /**
     * Hash of the main input file.
     */
    @JsonProperty("hash")
    final String inputHash;
    /**
     * Hash of the main input file's name.
     */
    @JsonProperty("nameHash")
    final String inputNameHash;
    /**
     * Size of the main input file.
     */
    @JsonProperty("size")
    final long inputSize;
    /**
     * Preset hash.
     */
    @JsonProperty("presetHash")
    final String presetHash;
    /**
     * Hash of a pattern for sample identifiers extraction from filename, if any defined.
     */
    @JsonProperty("samplePatternHash")
    final String samplePatternHash;
    /**
     * Samples, if defined.
     */
    @JsonProperty("samples")
    final List<String> samples;

    /**
     * No field is checked here: any string may be null, inputSize may be any long including a
     * negative one, and samples keeps the same list reference the builder held rather than a copy.
     */
    protected MetricEventInputs(MetricEventInputsBuilder<?, ?> builder) {
        super(builder);
        this.preliminary = builder.preliminary;
        this.inputHash = builder.inputHash;
        this.inputNameHash = builder.inputNameHash;
        this.inputSize = builder.inputSize;
        this.presetHash = builder.presetHash;
        this.samplePatternHash = builder.samplePatternHash;
        this.samples = builder.samples;
    }

    public static MetricEventInputsBuilder<?, ?> builder() {
        return new MetricEventInputsBuilderImpl();
    }

    public final boolean isPreliminary() {
        return preliminary;
    }

    public final String getInputHash() {
        return inputHash;
    }

    public final String getInputNameHash() {
        return inputNameHash;
    }

    public final long getInputSize() {
        return inputSize;
    }

    public final String getPresetHash() {
        return presetHash;
    }

    public final String getSamplePatternHash() {
        return samplePatternHash;
    }

    public final List<String> getSamples() {
        return samples;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MetricEventInputs)) return false;
        MetricEventInputs other = (MetricEventInputs) o;
        // Because the class is final, canEqual holds for every MetricEventInputs, so this only
        // returns false when the superclass side of the canEqual contract rejects the pair.
        if (!other.canEqual(this)) return false;
        // The fields kept by MetricEvent must match too before the fields declared here are
        // compared.
        if (!super.equals(o)) return false;
        if (this.isPreliminary() != other.isPreliminary()) return false;
        if (this.getInputSize() != other.getInputSize()) return false;
        String thisInputHash = this.getInputHash();
        String otherInputHash = other.getInputHash();
        if (thisInputHash == null ? otherInputHash != null : !thisInputHash.equals(otherInputHash)) return false;
        String thisInputNameHash = this.getInputNameHash();
        String otherInputNameHash = other.getInputNameHash();
        if (thisInputNameHash == null ? otherInputNameHash != null : !thisInputNameHash.equals(otherInputNameHash)) return false;
        String thisPresetHash = this.getPresetHash();
        String otherPresetHash = other.getPresetHash();
        if (thisPresetHash == null ? otherPresetHash != null : !thisPresetHash.equals(otherPresetHash)) return false;
        String thisSamplePatternHash = this.getSamplePatternHash();
        String otherSamplePatternHash = other.getSamplePatternHash();
        if (thisSamplePatternHash == null ? otherSamplePatternHash != null : !thisSamplePatternHash.equals(otherSamplePatternHash)) return false;
        List<String> thisSamples = this.getSamples();
        List<String> otherSamples = other.getSamples();
        // List.equals compares elements in order, so samples [a, b] and [b, a] make two events
        // unequal.
        if (thisSamples == null ? otherSamples != null : !thisSamples.equals(otherSamples)) return false;
        return true;
    }

    @Override
    protected final boolean canEqual(Object o) {
        return o instanceof MetricEventInputs;
    }

    @Override
    public final int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        // A boolean contributes 79 for true and 97 for false, so the flag alone changes the hash.
        result = result * PRIME + (this.isPreliminary() ? 79 : 97);
        long size = this.getInputSize();
        // The long is folded into an int by XOR of its high and low halves; for size 4294967297
        // (high 1, low 1) the XOR clears the low bit pair and the cast yields 0, the same as size
        // 0.
        result = result * PRIME + (int) (size >>> 32 ^ size);
        String hash = this.getInputHash();
        // A null string contributes the constant 43, matching equals, which treats two nulls as
        // equal.
        result = result * PRIME + (hash == null ? 43 : hash.hashCode());
        String nameHash = this.getInputNameHash();
        result = result * PRIME + (nameHash == null ? 43 : nameHash.hashCode());
        String preset = this.getPresetHash();
        result = result * PRIME + (preset == null ? 43 : preset.hashCode());
        String samplePattern = this.getSamplePatternHash();
        result = result * PRIME + (samplePattern == null ? 43 : samplePattern.hashCode());
        List<String> sampleList = this.getSamples();
        result = result * PRIME + (sampleList == null ? 43 : sampleList.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "MetricEventInputs(super=" + super.toString() + ", preliminary=" + this.isPreliminary() + ", inputHash=" + this.getInputHash() + ", inputNameHash=" + this.getInputNameHash() + ", inputSize=" + this.getInputSize() + ", presetHash=" + this.getPresetHash() + ", samplePatternHash=" + this.getSamplePatternHash() + ", samples=" + this.getSamples() + ")";
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class MetricEventInputsBuilderImpl extends MetricEventInputsBuilder<MetricEventInputs, MetricEventInputsBuilderImpl> {
        private MetricEventInputsBuilderImpl() {
        }

        /**
         * Returning the concrete builder lets setters declared on the abstract builder keep the
         * MetricEventInputsBuilderImpl type across chained calls.
         */
        @Override
        protected final MetricEventInputsBuilderImpl self() {
            return this;
        }

        @Override
        public final MetricEventInputs build() {
            return new MetricEventInputs(this);
        }
    }

    /**
     * B is the concrete builder type, so each setter returns self() and a chain stays typed as the
     * subclass builder; C is the event type that build() produces. Fields never set keep Java
     * defaults: false, 0 and null.
     */
    public static abstract class MetricEventInputsBuilder<C extends MetricEventInputs, B extends MetricEventInputsBuilder<C, B>> extends MetricEvent.MetricEventBuilder<C, B> {
        private boolean preliminary;
        private String inputHash;
        private String inputNameHash;
        private long inputSize;
        private String presetHash;
        private String samplePatternHash;
        private List<String> samples;

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        /**
         * Each setter overwrites any earlier value, so calling one twice keeps only the last
         * value.
         */
        @JsonProperty("preliminary")
        public B preliminary(boolean preliminary) {
            this.preliminary = preliminary;
            return self();
        }

        @JsonProperty("hash")
        public B inputHash(String inputHash) {
            this.inputHash = inputHash;
            return self();
        }

        @JsonProperty("nameHash")
        public B inputNameHash(String inputNameHash) {
            this.inputNameHash = inputNameHash;
            return self();
        }

        @JsonProperty("size")
        public B inputSize(long inputSize) {
            this.inputSize = inputSize;
            return self();
        }

        @JsonProperty("presetHash")
        public B presetHash(String presetHash) {
            this.presetHash = presetHash;
            return self();
        }

        @JsonProperty("samplePatternHash")
        public B samplePatternHash(String samplePatternHash) {
            this.samplePatternHash = samplePatternHash;
            return self();
        }

        /**
         * The list is stored as given, and the constructor keeps the same reference, so changes
         * made to it later, even after build(), show up in the built event.
         */
        @JsonProperty("samples")
        public B samples(List<String> samples) {
            this.samples = samples;
            return self();
        }

        @Override
        public String toString() {
            return "MetricEventInputs.MetricEventInputsBuilder(super=" + super.toString() + ", preliminary=" + this.preliminary + ", inputHash=" + this.inputHash + ", inputNameHash=" + this.inputNameHash + ", inputSize=" + this.inputSize + ", presetHash=" + this.presetHash + ", samplePatternHash=" + this.samplePatternHash + ", samples=" + this.samples + ")";
        }
    }
}
