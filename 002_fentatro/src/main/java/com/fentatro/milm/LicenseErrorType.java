package com.fentatro.milm;

import com.fentatro.qc.LicenseError;
import com.fentatro.qc.LicenseResult;

public enum LicenseErrorType {
    NoLicense,
    Malformed,
    WrongValidityPeriod,
    ActivationFailed,
    AuthorizationError,
    InsufficientCapabilities,
    ConnectionError,
    Terminated,
    UnknownError;

    /**
     * These wrap this type into a LicenseResult or LicenseError, optionally carrying a message; T
     * only fixes the result's value type.
     */
    public <T> LicenseResult<T> asErrorOr() {
        return new LicenseResult<>(this);
    }

    public <T> LicenseResult<T> asErrorOrWithMessage(final String message) {
        return new LicenseResult<>(this, message);
    }

    public <T> LicenseError asError() {
        return new LicenseError(this);
    }

    public <T> LicenseError asErrorWithMessage(final String message) {
        return new LicenseError(this, message);
    }
}
