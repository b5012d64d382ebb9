/*
 * Turns key text into a License result; getName labels the resolver.
 */
package com.fentatro.qc;

import com.fentatro.milm.License;

public interface LicenseResolver {
    LicenseResult<License> resolve(String text);
    String getName();
}
