/*
 * Outcomes a token refresh can report: success or one of four kinds of failure.
 */
package com.tallavik.synapsesdk;

public enum RefreshTokenResponse{
    SUCCESS,
    FAILED_NEED_ACTIVITY,
    FAILED_PASSWORD_MISMATCH,
    FAILED_NO_NETWORK,
    FAILED
}
