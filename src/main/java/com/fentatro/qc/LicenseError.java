/*
 * Represents one failed license outcome as a required error type plus an optional free-text
 * message. Results and exceptions carry it, and it compares by value, so two errors with the same
 * type and message are interchangeable.
 */
package com.fentatro.qc;

import com.fentatro.milm.LicenseErrorType;

import java.util.Objects;

public final class LicenseError {
    public final LicenseErrorType type;
    public final String message;

    public LicenseError(final LicenseErrorType type, final String message) {
        // The type must be non-null or construction throws, while the message may be null.
        this.type = Objects.requireNonNull(type);
        this.message = message;
    }

    public LicenseError(final LicenseErrorType type) {
        this.type = Objects.requireNonNull(type);
        this.message = null;
    }

    @Override
    public String toString() {
        // With a message the text is the type name, a colon and the message, for example
        // "Malformed: bad input"; without one it is the bare type name.
        return message != null ? type.name() + ": " + message : type.name();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LicenseError)) return false;
        final LicenseError other = (LicenseError) o;
        final Object this$type = this.type;
        final Object other$type = other.type;
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$message = this.message;
        final Object other$message = other.message;
        if (this$message == null ? other$message != null : !this$message.equals(other$message))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $type = this.type;
        // Hashes both fields null-safely, seeded at 1 with multiplier 59 and 43 standing in for a
        // null message, consistent with equals.
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $message = this.message;
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }
}
