/*
 * Supplies a license key, or the error that prevented obtaining one.
 */
package com.fentatro.qc;

public interface LicenseSupplier {
    LicenseResult<LicenseKey> get();
}
