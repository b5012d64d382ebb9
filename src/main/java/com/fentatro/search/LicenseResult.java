/*
 * Holds either a non-null value or a LicenseError, never both, so callers branch on isError or
 * chain steps with flatMap and verify. The error constructors build the LicenseError from a type
 * and an optional message, while the value constructor rejects null. getValue turns a stored error
 * into a LicenseException, which is where a failure leaves the result type as an exception.
 */
package com.fentatro.search;

import com.fentatro.milm.LicenseErrorType;

import java.util.function.Function;

public final class LicenseResult<T> {
    final LicenseError error;
    final T value;

    public LicenseResult(LicenseErrorType errorType, String errorMessage) {
        super();
        this.error = new LicenseError(errorType, errorMessage);
        this.value = null;
    }

    public LicenseResult(LicenseErrorType errorType) {
        super();
        this.error = new LicenseError(errorType);
        this.value = null;
    }

    /**
     * Keeps an existing error as it is; flatMap relies on this to pass a failure through under a
     * new value type.
     */
    public LicenseResult(LicenseError error) {
        super();
        this.error = error;
        this.value = null;
    }

    public LicenseResult(T value) {
        super();
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.error = null;
            this.value = value;
        }
    }

    public final boolean isError() {
        return this.error != null;
    }

    public final T getValue() {
        if (this.error != null) {
            // This is where a failure surfaces as an exception, so call isError first to avoid it.
            throw new LicenseException(this.error);
        } else {
            return this.value;
        }
    }

    /** An error is kept; a value goes through the filter, which returns it or the error it finds. */
    @SuppressWarnings("unchecked")
    public final LicenseResult<T> verify(Function<T, LicenseResult> filter) { return this.error != null ? this : (LicenseResult<T>) filter.apply(this.value); }

    public final <T1> LicenseResult<T1> flatMap(Function<T, LicenseResult<T1>> f) {
        // On error, rebuilds the result around the same error so that the type parameter can
        // change; otherwise f alone decides the outcome, for example turning a License into a
        // result of another type.
        return this.error != null ? new LicenseResult<>(this.error) : f.apply(this.value);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LicenseResult)) {
            return false;
        } else {
            LicenseResult other = (LicenseResult)o;
            LicenseError this$error = this.error;
            LicenseError other$error = other.error;
            if (this$error == null) {
                if (other$error != null) {
                    return false;
                }
            } else if (!this$error.equals(other$error)) {
                return false;
            }

            Object this$value = this.getValue();
            Object other$value = other.getValue();
            if (this$value == null) {
                if (other$value != null) {
                    return false;
                }
            } else if (!this$value.equals(other$value)) {
                return false;
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        int $result = 1;
        LicenseError $error = this.error;
        $result = $result * 59 + ($error == null ? 43 : $error.hashCode());
        Object $value = this.getValue();
        $result = $result * 59 + ($value == null ? 43 : $value.hashCode());
        return $result;
    }
}
