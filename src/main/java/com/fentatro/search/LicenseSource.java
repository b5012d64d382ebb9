/*
 * Supplies one license envelope; returning null skips the source, and an error stops the manager's
 * search.
 */
package com.fentatro.search;

public interface LicenseSource {
    LicenseResult<LicenseEnvelope> fetch();
}
