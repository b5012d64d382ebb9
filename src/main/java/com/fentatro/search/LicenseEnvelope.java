/*
 * Holds license text in one of two forms, a raw code string or a parsed License, and the private
 * constructors set exactly one of them. parse removes PEM armor and then picks the form by prefix:
 * "C-" or "E-" keeps the text as a code, "I." parses it into a License, and anything else yields a
 * Malformed error. computeHash and equals both work on whichever form is held.
 */
package com.fentatro.search;

import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

// Holds either a license code or a parsed license.
public final class LicenseEnvelope {
    final String code;
    final License license;

    private LicenseEnvelope(String code) {
        Objects.requireNonNull(code);
        this.code = code;
        this.license = null;
    }

    private LicenseEnvelope(License license) {
        Objects.requireNonNull(license);
        this.license = license;
        this.code = null;
    }

    private boolean hasCode() {
        if (code != null) {
            return true;
        }
        return false;
    }

    /**
     * True whenever no code is held, which by the constructors means a License is held.
     */
    public final boolean isLicense() {
        if (!hasCode()) {
            return true;
        }
        return false;
    }

    private String getCode() {
        if (code == null)
            throw new IllegalStateException();

        return code;
    }

    /**
     * Throws for a code-only envelope, so callers check isLicense first.
     */
    public final License getLicense() {
        if (license == null)
            throw new IllegalStateException();

        return license;
    }

    public static LicenseResult<LicenseEnvelope> parse(String string) {
        string = LicenseUtils.stripPemArmor(string);
        if (string.startsWith("C-") || string.startsWith("E-")) {
            return new LicenseResult<>(new LicenseEnvelope(string));
        }
        if (string.startsWith("I.")) {
            LicenseResult<License> parsed = LicenseUtils.parseLicense(string);
            // A parse failure is passed back unchanged instead of being reported as Malformed.
            if (parsed.error != null)
                return new LicenseResult<>(parsed.error);
            return new LicenseResult<>(new LicenseEnvelope(parsed.value));
        }

        return LicenseErrorType.Malformed.asErrorOr();
    }

    public final String computeHash() {
        // A license is hashed through its formatted text, so the hash follows that serialization.
        String toHash = hasCode() ? getCode() : getLicense().getFormatted();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] digestBytes = digest.digest(toHash.getBytes(StandardCharsets.US_ASCII));
            // Returns the SHA-256 of the US-ASCII bytes as Base64 text; any checked failure is
            // rethrown unchecked.
            return LicenseUtils.mimeEncoder.encodeToString(digestBytes);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public final boolean equals(Object object) {
        if (object == this)
            return true;

        if (!(object instanceof LicenseEnvelope))
            return false;

        LicenseEnvelope other = (LicenseEnvelope) object;
        String this$code = this.code;
        String other$code = other.code;
        if (this$code == null ? other$code != null : !this$code.equals(other$code))
            return false;

        License this$license = this.license;
        License other$license = other.license;
        if (this$license == null ? other$license != null : !this$license.equals(other$license))
            return false;

        return true;
    }

    public final int hashCode() {
        int result = 1;
        String $code = this.code;
        // 43 stands in for null: a code-only envelope gives (59 + code.hashCode()) * 59 + 43.
        result = result * 59 + ($code == null ? 43 : $code.hashCode());
        License $license = this.license;
        result = result * 59 + ($license == null ? 43 : $license.hashCode());
        return result;
    }
}
