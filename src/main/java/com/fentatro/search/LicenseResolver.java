/*
 * Contract for a named source that turns a code into a license result.
 */
package com.fentatro.search;

import com.fentatro.milm.License;

public interface LicenseResolver {
    LicenseResult<License> fetchLicense(String code);

    String getName();
}
