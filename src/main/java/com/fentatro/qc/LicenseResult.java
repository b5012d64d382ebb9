/*
 * Either-style holder carrying a success value or a LicenseError; no constructor sets both.
 * Callers chain steps with flatMap, which skips the mapping once an error is present, and unwrap
 * the final result with getOrThrow.
 */
package com.fentatro.qc;

import com.fentatro.milm.LicenseErrorType;

import java.util.Objects;
import java.util.function.Function;

public final class LicenseResult<T> {
    final LicenseError error;
    final T value;

    public LicenseResult(final LicenseErrorType errorType,
                         final String message) {
        this.error = new LicenseError(errorType, message);
        this.value = null;
    }

    public LicenseResult(final LicenseErrorType errorType) {
        this.error = new LicenseError(errorType);
        this.value = null;
    }

    public LicenseResult(final LicenseError error) {
        this.error = error;
        this.value = null;
    }

    public LicenseResult(final T value) {
        this.error = null;
        // Success values must be non-null, so passing null here throws immediately.
        this.value = Objects.requireNonNull(value);
    }


    public boolean hasError() {
        return error != null;
    }

    public T getOrThrow() {
        // An error surfaces as a LicenseException wrapping the same LicenseError; on success the
        // value is returned.
        if (error != null)
            throw new LicenseException(error);
        else return value;
    }

    public <T1> LicenseResult<T1> flatMap(Function<T, LicenseResult<T1>> mapping) {
        // The error is wrapped in a new result because the target type parameter differs, and the
        // mapping function is never called.
        if (error != null) {
            return new LicenseResult<>(error);
        } else {
            return mapping.apply(value);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LicenseResult)) return false;
        final LicenseResult<?> other = (LicenseResult<?>) o;
        final Object this$error = this.error;
        final Object other$error = other.error;
        // Both fields take part, so two successes are equal only when their values are equal, and
        // two failures only when both type and message match.
        if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
        final Object this$value = this.value;
        final Object other$value = other.value;
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $error = this.error;
        result = result * PRIME + ($error == null ? 43 : $error.hashCode());
        final Object $value = this.value;
        result = result * PRIME + ($value == null ? 43 : $value.hashCode());
        return result;
    }
}
