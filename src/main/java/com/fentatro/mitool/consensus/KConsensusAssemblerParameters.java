/*
 * Holds ten settings as an immutable value object that Jackson reads from JSON through the nested
 * builder, and that code changes by copying rather than by mutation. Deserialization goes key by
 * key into builder methods of the same name, and build() then passes every builder field to the
 * package-private constructor. The with-methods copy all fields but one into a new instance,
 * returning the same instance when the value is unchanged. The By-variants run a caller's function
 * on one nested object and always copy. equals, hashCode and toString cover all ten fields, using
 * the same float semantics in equals and hashCode.
 */
package com.fentatro.mitool.consensus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.function.Function;

/**
 * Jackson creates the builder, calls one setter per JSON key present, then calls build(); a key
 * missing from the JSON leaves the builder default, which is 0 for ints, 0.0f for floats and null
 * for the two nested objects, and nothing here rejects such values.
 */
@JsonDeserialize(builder = KConsensusAssemblerParameters.KConsensusAssemblerParametersBuilder.class)
public final class KConsensusAssemblerParameters {
    /**
     * The explicit name pins the JSON key for this public field to the same string the builder
     * method accepts, so what is written out can be read back in.
     */
    @JsonProperty("aAssemblerParameters")
    public final AAssemblerParameters aAssemblerParameters;
    @JsonProperty("kMapParameters")
    public final KMapParameters kMapParameters;
    @JsonProperty("positiveMinQualityShare")
    public final float positiveMinQualityShare;
    @JsonProperty("positiveMinIntersectionQuality")
    public final int positiveMinIntersectionQuality;
    @JsonProperty("negativeMaxQualityShare")
    public final float negativeMaxQualityShare;
    @JsonProperty("negativeMaxIntersectionQuality")
    public final int negativeMaxIntersectionQuality;
    @JsonProperty("minRecordSharePerConsensus")
    public final float minRecordSharePerConsensus;
    @JsonProperty("minRecordsPerConsensus")
    public final int minRecordsPerConsensus;
    @JsonProperty("maxIterationsPerConsensus")
    public final int maxIterationsPerConsensus;
    @JsonProperty("maxConsensuses")
    public final int maxConsensuses;

    /**
     * Despite its name this mutates nothing: it delegates to withMinRecordsPerConsensus, so a
     * caller that ignores the return value keeps the old setting.
     */
    public KConsensusAssemblerParameters setMinRecordsPerConsensus(int minRecordsPerConsensus) {
        return withMinRecordsPerConsensus(minRecordsPerConsensus);
    }

    /**
     * Stores every argument exactly as passed, with no range or null checks; outside the package,
     * instances come only from the builder or from copies made by the with-methods.
     */
    KConsensusAssemblerParameters(AAssemblerParameters aAssemblerParameters, KMapParameters kMapParameters, float positiveMinQualityShare, int positiveMinIntersectionQuality, float negativeMaxQualityShare, int negativeMaxIntersectionQuality, float minRecordSharePerConsensus, int minRecordsPerConsensus, int maxIterationsPerConsensus, int maxConsensuses) {
        this.aAssemblerParameters = aAssemblerParameters;
        this.kMapParameters = kMapParameters;
        this.positiveMinQualityShare = positiveMinQualityShare;
        this.positiveMinIntersectionQuality = positiveMinIntersectionQuality;
        this.negativeMaxQualityShare = negativeMaxQualityShare;
        this.negativeMaxIntersectionQuality = negativeMaxIntersectionQuality;
        this.minRecordSharePerConsensus = minRecordSharePerConsensus;
        this.minRecordsPerConsensus = minRecordsPerConsensus;
        this.maxIterationsPerConsensus = maxIterationsPerConsensus;
        this.maxConsensuses = maxConsensuses;
    }

    /**
     * Each call gives a fresh builder whose fields all start at their defaults, so unset settings
     * end up zero or null in the built object.
     */
    public static KConsensusAssemblerParametersBuilder builder() {
        return new KConsensusAssemblerParametersBuilder();
    }

    /**
     * The check is reference identity, so passing an equal but distinct object still allocates a
     * new instance, while passing the current object returns this.
     */
    public KConsensusAssemblerParameters withAAssemblerParameters(final AAssemblerParameters aAssemblerParameters) {
        return this.aAssemblerParameters == aAssemblerParameters ? this : new KConsensusAssemblerParameters(aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * Same identity rule as withAAssemblerParameters; a null argument is stored as is, and equals
     * and hashCode handle that null.
     */
    public KConsensusAssemblerParameters withKMapParameters(final KMapParameters kMapParameters) {
        return this.kMapParameters == kMapParameters ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * The shortcut uses float ==, which differs from equals: with the field at NaN, passing NaN
     * builds a new but equal copy because NaN == NaN is false; with the field at 0.0f, passing
     * -0.0f returns this because 0.0f == -0.0f is true, so the sign change is lost even though
     * equals would treat the two values as different.
     */
    public KConsensusAssemblerParameters withPositiveMinQualityShare(final float positiveMinQualityShare) {
        return this.positiveMinQualityShare == positiveMinQualityShare ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * Plain int comparison: an identical value returns this, anything else yields a copy with only
     * this field replaced.
     */
    public KConsensusAssemblerParameters withPositiveMinIntersectionQuality(final int positiveMinIntersectionQuality) {
        return this.positiveMinIntersectionQuality == positiveMinIntersectionQuality ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * Same float == caveats as withPositiveMinQualityShare, for NaN and for signed zero.
     */
    public KConsensusAssemblerParameters withNegativeMaxQualityShare(final float negativeMaxQualityShare) {
        return this.negativeMaxQualityShare == negativeMaxQualityShare ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    public KConsensusAssemblerParameters withNegativeMaxIntersectionQuality(final int negativeMaxIntersectionQuality) {
        return this.negativeMaxIntersectionQuality == negativeMaxIntersectionQuality ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * The float == shortcut here has the same NaN and signed-zero behaviour as the other float
     * with-methods.
     */
    public KConsensusAssemblerParameters withMinRecordSharePerConsensus(final float minRecordSharePerConsensus) {
        return this.minRecordSharePerConsensus == minRecordSharePerConsensus ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    public KConsensusAssemblerParameters withMinRecordsPerConsensus(final int minRecordsPerConsensus) {
        return this.minRecordsPerConsensus == minRecordsPerConsensus ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    public KConsensusAssemblerParameters withMaxIterationsPerConsensus(final int maxIterationsPerConsensus) {
        return this.maxIterationsPerConsensus == maxIterationsPerConsensus ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, maxIterationsPerConsensus, this.maxConsensuses);
    }

    public KConsensusAssemblerParameters withMaxConsensuses(final int maxConsensuses) {
        return this.maxConsensuses == maxConsensuses ? this : new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, maxConsensuses);
    }

    /**
     * Two instances are equal when all ten fields match; the cheap primitive checks run first, so
     * the nested objects' equals is called only when every number already agrees.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof KConsensusAssemblerParameters)) return false;
        final KConsensusAssemblerParameters other = (KConsensusAssemblerParameters) o;
        // Float.compare counts NaN as equal to NaN and 0.0f as different from -0.0f, the same rule
        // floatToIntBits follows in hashCode, so equal objects always hash alike.
        if (Float.compare(this.positiveMinQualityShare, other.positiveMinQualityShare) != 0) return false;
        if (this.positiveMinIntersectionQuality != other.positiveMinIntersectionQuality) return false;
        if (Float.compare(this.negativeMaxQualityShare, other.negativeMaxQualityShare) != 0) return false;
        if (this.negativeMaxIntersectionQuality != other.negativeMaxIntersectionQuality) return false;
        if (Float.compare(this.minRecordSharePerConsensus, other.minRecordSharePerConsensus) != 0) return false;
        if (this.minRecordsPerConsensus != other.minRecordsPerConsensus) return false;
        if (this.maxIterationsPerConsensus != other.maxIterationsPerConsensus) return false;
        if (this.maxConsensuses != other.maxConsensuses) return false;
        // The check is null-safe: two nulls match, null against non-null does not, and otherwise
        // the result comes from the nested object's own equals.
        final Object this$aAssemblerParameters = this.aAssemblerParameters;
        final Object other$aAssemblerParameters = other.aAssemblerParameters;
        if (this$aAssemblerParameters == null ? other$aAssemblerParameters != null : !this$aAssemblerParameters.equals(other$aAssemblerParameters))
            return false;
        final Object this$kMapParameters = this.kMapParameters;
        final Object other$kMapParameters = other.kMapParameters;
        if (this$kMapParameters == null ? other$kMapParameters != null : !this$kMapParameters.equals(other$kMapParameters))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 59 and adds that field's bits, letting
        // int overflow wrap silently; fields are folded in the order listed, so reordering these
        // lines changes hash values without changing equality.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + Float.floatToIntBits(this.positiveMinQualityShare);
        result = result * PRIME + this.positiveMinIntersectionQuality;
        result = result * PRIME + Float.floatToIntBits(this.negativeMaxQualityShare);
        result = result * PRIME + this.negativeMaxIntersectionQuality;
        result = result * PRIME + Float.floatToIntBits(this.minRecordSharePerConsensus);
        result = result * PRIME + this.minRecordsPerConsensus;
        result = result * PRIME + this.maxIterationsPerConsensus;
        result = result * PRIME + this.maxConsensuses;
        final Object $aAssemblerParameters = this.aAssemblerParameters;
        // A null nested object adds the constant 43 rather than calling hashCode, which keeps null
        // fields hashable.
        result = result * PRIME + ($aAssemblerParameters == null ? 43 : $aAssemblerParameters.hashCode());
        final Object $kMapParameters = this.kMapParameters;
        result = result * PRIME + ($kMapParameters == null ? 43 : $kMapParameters.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nested objects are rendered through their own toString, and null ones appear as the text
        // null; floats print in Java's default decimal form.
        return "KConsensusAssemblerParameters(aAssemblerParameters=" + this.aAssemblerParameters + ", kMapParameters=" + this.kMapParameters + ", positiveMinQualityShare=" + this.positiveMinQualityShare + ", positiveMinIntersectionQuality=" + this.positiveMinIntersectionQuality + ", negativeMaxQualityShare=" + this.negativeMaxQualityShare + ", negativeMaxIntersectionQuality=" + this.negativeMaxIntersectionQuality + ", minRecordSharePerConsensus=" + this.minRecordSharePerConsensus + ", minRecordsPerConsensus=" + this.minRecordsPerConsensus + ", maxIterationsPerConsensus=" + this.maxIterationsPerConsensus + ", maxConsensuses=" + this.maxConsensuses + ")";
    }

    /**
     * Unlike withAAssemblerParameters this always allocates, even when the transformer returns the
     * same reference; the transformer receives the current value, which may be null, and any
     * exception it throws propagates to the caller.
     */
    public KConsensusAssemblerParameters withAAssemblerParametersBy(final Function<? super AAssemblerParameters, ? extends AAssemblerParameters> transformer) {
        return new KConsensusAssemblerParameters(transformer.apply(this.aAssemblerParameters), this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * Always builds a new instance around transformer.apply(kMapParameters); the other nine fields
     * are carried over unchanged.
     */
    public KConsensusAssemblerParameters withKMapParametersBy(final Function<? super KMapParameters, ? extends KMapParameters> transformer) {
        return new KConsensusAssemblerParameters(this.aAssemblerParameters, transformer.apply(this.kMapParameters), this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
    }

    /**
     * withPrefix set to the empty string makes Jackson look for builder methods named exactly
     * after the JSON keys, such as maxConsensuses(int), instead of setter-style names.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class KConsensusAssemblerParametersBuilder {
        /**
         * Mutable working state, filled one field at a time by the setter-style methods before
         * build() copies it into the constructor.
         */
        private AAssemblerParameters aAssemblerParameters;
        private KMapParameters kMapParameters;
        private float positiveMinQualityShare;
        private int positiveMinIntersectionQuality;
        private float negativeMaxQualityShare;
        private int negativeMaxIntersectionQuality;
        private float minRecordSharePerConsensus;
        private int minRecordsPerConsensus;
        private int maxIterationsPerConsensus;
        private int maxConsensuses;

        /**
         * Package-private, so other code gets a builder through
         * KConsensusAssemblerParameters.builder(), while Jackson creates one reflectively during
         * deserialization.
         */
        KConsensusAssemblerParametersBuilder() {
        }

        /**
         * Each builder method repeats the JSON key of its matching field, so renaming a key means
         * changing both annotations together or output stops reading back.
         */
        @JsonProperty("aAssemblerParameters")
        public KConsensusAssemblerParametersBuilder aAssemblerParameters(AAssemblerParameters aAssemblerParameters) {
            this.aAssemblerParameters = aAssemblerParameters;
            return this;
        }

        @JsonProperty("kMapParameters")
        public KConsensusAssemblerParametersBuilder kMapParameters(KMapParameters kMapParameters) {
            this.kMapParameters = kMapParameters;
            return this;
        }

        /**
         * Stores the raw float with no range check; any value, including NaN or a negative number,
         * reaches the built object.
         */
        @JsonProperty("positiveMinQualityShare")
        public KConsensusAssemblerParametersBuilder positiveMinQualityShare(float positiveMinQualityShare) {
            this.positiveMinQualityShare = positiveMinQualityShare;
            return this;
        }

        @JsonProperty("positiveMinIntersectionQuality")
        public KConsensusAssemblerParametersBuilder positiveMinIntersectionQuality(int positiveMinIntersectionQuality) {
            this.positiveMinIntersectionQuality = positiveMinIntersectionQuality;
            return this;
        }

        @JsonProperty("negativeMaxQualityShare")
        public KConsensusAssemblerParametersBuilder negativeMaxQualityShare(float negativeMaxQualityShare) {
            this.negativeMaxQualityShare = negativeMaxQualityShare;
            return this;
        }

        @JsonProperty("negativeMaxIntersectionQuality")
        public KConsensusAssemblerParametersBuilder negativeMaxIntersectionQuality(int negativeMaxIntersectionQuality) {
            this.negativeMaxIntersectionQuality = negativeMaxIntersectionQuality;
            return this;
        }

        @JsonProperty("minRecordSharePerConsensus")
        public KConsensusAssemblerParametersBuilder minRecordSharePerConsensus(float minRecordSharePerConsensus) {
            this.minRecordSharePerConsensus = minRecordSharePerConsensus;
            return this;
        }

        /**
         * Assigns the field and returns this, so calls can be chained; calling it twice keeps only
         * the last value.
         */
        @JsonProperty("minRecordsPerConsensus")
        public KConsensusAssemblerParametersBuilder minRecordsPerConsensus(int minRecordsPerConsensus) {
            this.minRecordsPerConsensus = minRecordsPerConsensus;
            return this;
        }

        @JsonProperty("maxIterationsPerConsensus")
        public KConsensusAssemblerParametersBuilder maxIterationsPerConsensus(int maxIterationsPerConsensus) {
            this.maxIterationsPerConsensus = maxIterationsPerConsensus;
            return this;
        }

        @JsonProperty("maxConsensuses")
        public KConsensusAssemblerParametersBuilder maxConsensuses(int maxConsensuses) {
            this.maxConsensuses = maxConsensuses;
            return this;
        }

        /**
         * Can be called repeatedly: each call makes a new instance from the builder's current
         * state, so setting fields after a build does not change objects already built, though the
         * nested objects are shared by reference.
         */
        public KConsensusAssemblerParameters build() {
            return new KConsensusAssemblerParameters(this.aAssemblerParameters, this.kMapParameters, this.positiveMinQualityShare, this.positiveMinIntersectionQuality, this.negativeMaxQualityShare, this.negativeMaxIntersectionQuality, this.minRecordSharePerConsensus, this.minRecordsPerConsensus, this.maxIterationsPerConsensus, this.maxConsensuses);
        }

        @Override
        public String toString() {
            // Prints the builder's current field values in the same order and layout as the built
            // object's toString, with the nested builder class named as the prefix.
            return "KConsensusAssemblerParameters.KConsensusAssemblerParametersBuilder(aAssemblerParameters=" + this.aAssemblerParameters + ", kMapParameters=" + this.kMapParameters + ", positiveMinQualityShare=" + this.positiveMinQualityShare + ", positiveMinIntersectionQuality=" + this.positiveMinIntersectionQuality + ", negativeMaxQualityShare=" + this.negativeMaxQualityShare + ", negativeMaxIntersectionQuality=" + this.negativeMaxIntersectionQuality + ", minRecordSharePerConsensus=" + this.minRecordSharePerConsensus + ", minRecordsPerConsensus=" + this.minRecordsPerConsensus + ", maxIterationsPerConsensus=" + this.maxIterationsPerConsensus + ", maxConsensuses=" + this.maxConsensuses + ")";
        }
    }
}
