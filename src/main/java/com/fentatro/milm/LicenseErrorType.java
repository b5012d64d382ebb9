/*
 * Lists the failure categories a license check can report, and three of them carry a multi-line
 * default message for the user. The helper methods wrap a constant either in a LicenseResult or in
 * a LicenseError, in each case with or without an extra message supplied for the occasion.
 */
package com.fentatro.milm;

import com.fentatro.search.LicenseError;
import com.fentatro.search.LicenseResult;

public enum LicenseErrorType {
  NoLicense,
  Malformed,
  /**
   * License.validityErrorAt reports both not-yet-valid and expired licenses under this type, each
   * with its own message text.
   */
  WrongValidityPeriod(
    """
    Your license could not be validated.

    If you have an academic license, it may have expired. You can renew it by submitting a new request with your original institutional email.

    If this is a commercial license or you think this is a mistake, please contact us for help at:
    support@vendor.example"""
  ),
  ActivationFailed,
  AuthorizationError(
    """
    Your license could not be validated.

    If you have an academic license, it may have expired. You can renew it by submitting a new request with your original institutional email.

    If this is a commercial license or you think this is a mistake, please contact us for help at:
    support@vendor.example"""
  ),
  /**
   * Returned by License.checkFeature for features that are missing from the filters or rejected by
   * them.
   */
  InsufficientCapabilities,
  ConnectionError(
    """
    Cannot reach licensing server.

    Your organization's firewall may be blocking the connection.
    Please contact your IT department and ask them to allow connections to the following addresses:

    IPv4:
      203.0.113.10
      203.0.113.20
    IPv6:
      2001:db8::10
      2001:db8::20

    If the issue persists, contact us at: support@vendor.example"""
  ),
  Terminated,
  UnknownError;

  /**
   * Null for each constant declared without text, through the no-argument constructor below.
   */
  public final String defaultErrorMessage;
  private LicenseErrorType() {this(null);}
  private LicenseErrorType(String defaultErrorMessage) {this.defaultErrorMessage = defaultErrorMessage;}

  public final <T> LicenseResult<T> asErrorOr() {
    return new LicenseResult<>(this);
  }

  public final <T> LicenseResult<T> asErrorOrWithMessage(String errorMessage) {
    return new LicenseResult<>(this, errorMessage);
  }

  public final <T> LicenseError asError() {
    return new LicenseError(this);
  }

  public final <T> LicenseError asErrorWithMessage(String errorMessage) {
    return new LicenseError(this, errorMessage);
  }
}
