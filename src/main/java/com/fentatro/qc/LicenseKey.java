/*
 * Turns a license key string into either a plain text key or a signature-verified License, and
 * keeps exactly one of the two. parse normalizes the PEM-style input and picks the form by prefix,
 * handing signed keys to LicenseUtils for verification. hash then gives a SHA-256 fingerprint of
 * whichever form is held.
 */
package com.fentatro.qc;

import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

public final class LicenseKey {
    /**
     * Exactly one of text and license is non-null, as the two private constructors enforce, so a
     * null field tells which form this key is.
     */
    final String text;
    final License license;

    private LicenseKey(String text) {
        this.text = Objects.requireNonNull(text);
        this.license = null;
    }

    private LicenseKey(License license) {
        this.license = Objects.requireNonNull(license);
        this.text = null;
    }

    private boolean hasText() {
        return text != null;
    }

    /**
     * True when the key holds a verified License rather than plain text.
     */
    public boolean isLicense() {
        return !hasText();
    }

    private String getText() {
        if (text == null)
            throw new IllegalStateException();
        return text;
    }

    public License getLicense() {
        if (license == null)
            throw new IllegalStateException();
        return license;
    }

    public static LicenseResult<LicenseKey> parse(final String licenseKeyPemString) {
        // Normalizing first means armour lines, blank lines, quotes and line breaks cannot affect
        // the prefix test.
        final String str = LicenseUtils.normalizePem(licenseKeyPemString);

        // "C-" / "E-" keys are kept as plain text
        if (str.startsWith("C-") || str.startsWith("E-"))
            return new LicenseResult<>(new LicenseKey(str));

        // signed license string, verified and parsed
        if (str.startsWith("I.")) {
            LicenseResult<License> parsed = LicenseUtils.parse(str);
            // A failed verification is passed through unchanged, so callers see the error type
            // LicenseUtils reported.
            if (parsed.error != null)
                return new LicenseResult<>(parsed.error);
            return new LicenseResult<>(new LicenseKey(parsed.value));
        }

        // Any other prefix, including an input that normalizes to an empty string, is Malformed.
        return LicenseErrorType.Malformed.asErrorOr();
    }


    public String hash() {
        // Signed keys hash their stored normalized form, so differently wrapped copies of one
        // license give the same fingerprint; the 32-byte digest comes out as 44 Base64 characters
        // with no line breaks.
        final String formatted = text != null ? text : license.getFormatted();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return LicenseUtils.encoder.encodeToString(md.digest(formatted.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LicenseKey)) return false;
        final LicenseKey other = (LicenseKey) o;
        final Object this$text = this.text;
        final Object other$text = other.text;
        if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
        final Object this$license = this.license;
        final Object other$license = other.license;
        if (this$license == null ? other$license != null : !this$license.equals(other$license)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $text = this.text;
        result = result * PRIME + ($text == null ? 43 : $text.hashCode());
        final Object $license = this.license;
        result = result * PRIME + ($license == null ? 43 : $license.hashCode());
        return result;
    }
}
