/*
 * Checks a hardware fingerprint against a license's fingerprint mask. apply runs the check with
 * the fingerprint given to the constructor and wraps either the error or the license in a
 * LicenseResult.
 */
package com.fentatro.search;

import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;
import lombok.val;

import java.util.function.Function;

public final class HardwareFingerprintFilter implements Function<License, LicenseResult> {
    private final String filter;

    public HardwareFingerprintFilter(String filter) {
        this.filter = filter;
    }

    public static LicenseError checkHardwareFingerprint(License license, String hwFingerprint) {
        String filterS = license.getHwFingerprintFilter();
        // A missing fingerprint, or a missing or empty filter, passes without a check.
        if (hwFingerprint != null && filterS != null && !filterS.isEmpty()) {
            val mask = new FingerprintMask(filterS);
            // the salted hash of the fingerprint selects a single bit of the mask
            int hashed = FingerprintMask.saltedHashInt(hwFingerprint),
                    position = hashed & (-1 >>> (32 - (Integer.numberOfTrailingZeros(mask.mask.length) + 3)));
            val bitPosition = new FingerprintMask.BitPosition(position >>> 3, position & 0b111);
            // A clear bit means the fingerprint is not authorised.
            if ((mask.mask[bitPosition.byteIndex] & (1 << bitPosition.bitIndex)) == 0) {
                return new LicenseError(LicenseErrorType.AuthorizationError, "Unauthorised hardware fingerprint.");
            }
        }
        return null;
    }

    @Override
    public final LicenseResult apply(License license) {
        LicenseError error;
        if ((error = checkHardwareFingerprint(license, filter)) != null) {
            return new LicenseResult(error);
        }
        return new LicenseResult(license);
    }
}
