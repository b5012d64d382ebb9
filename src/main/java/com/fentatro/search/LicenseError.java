/*
 * Immutable pair of a required error type and an optional message, used as the failure side of
 * LicenseResult. A null message makes getMessage fall back to the type's default text. equals and
 * hashCode compare the stored message, not the fallback, so an error without a message and one
 * whose message equals the default are not equal.
 */
package com.fentatro.search;

import com.fentatro.milm.LicenseErrorType;

public final class LicenseError {
    public final LicenseErrorType type;
    final String message;

    public LicenseError(LicenseErrorType type, String message) {
        super();

        if (type == null) {
            throw new NullPointerException();
        } else {
            this.type = type;
            this.message = message;
        }
    }
    public LicenseError(LicenseErrorType type) {
        super();

        if (type == null) {
            throw new NullPointerException();
        } else {
            this.type = type;
            this.message = null;
        }
    }

    public final String getMessage() {
        // Falls back to the type's defaultErrorMessage when no message was given.
        return this.message == null? this.type.defaultErrorMessage: this.message;
    }

    @Override
    public final String toString() {
        String message = this.getMessage();
        // Gives, for example, AuthorizationError: some text, or only the type name when both the
        // message and its default are null.
        return message != null?this.type.name() + ": " + message:this.type.name();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LicenseError)) {
            return false;
        } else {
            LicenseError other = (LicenseError)o;
            LicenseErrorType this$type = this.type;
            LicenseErrorType other$type = other.type;
            if (this$type == null) {
                if (other$type != null) {
                    return false;
                }
            } else if (!this$type.equals(other$type)) {
                return false;
            }

            String this$message = this.message;
            String other$message = other.message;
            if (this$message == null) {
                if (other$message != null) {
                    return false;
                }
            } else if (!this$message.equals(other$message)) {
                return false;
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        int $result = 1;
        LicenseErrorType $type = this.type;
        // Uses 59 as the multiplier and 43 for null fields, mixing the same two fields that equals
        // compares, so equal errors hash alike.
        $result = $result * 59 + ($type == null ? 43 : $type.hashCode());
        String $message = this.message;
        $result = $result * 59 + ($message == null ? 43 : $message.hashCode());
        return $result;
    }
}
