// Stand-in for Play services' GoogleApiAvailability: describes the documented ConnectionResult codes.
package com.google.android.gms.common;

/**
 * Helper for Play services availability errors.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** ConnectionResult names, indexed by code; null where no code is defined. */
    private static final String[] NAMES = {
        "SUCCESS", "SERVICE_MISSING", "SERVICE_VERSION_UPDATE_REQUIRED", "SERVICE_DISABLED",
        "SIGN_IN_REQUIRED", "INVALID_ACCOUNT", "RESOLUTION_REQUIRED", "NETWORK_ERROR",
        "INTERNAL_ERROR", "SERVICE_INVALID", "DEVELOPER_ERROR", "LICENSE_CHECK_FAILED", null,
        "CANCELED", "TIMEOUT", "INTERRUPTED", "API_UNAVAILABLE", "SIGN_IN_FAILED",
        "SERVICE_UPDATING", "SERVICE_MISSING_PERMISSION", "RESTRICTED_PROFILE"
    };

    private GoogleApiAvailability() {
    }

    /** @return the single instance */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * @param errorCode a ConnectionResult code
     * @return whether the user can fix it: SERVICE_MISSING (1), SERVICE_VERSION_UPDATE_REQUIRED (2)
     *         and SERVICE_DISABLED (3)
     */
    public boolean isUserResolvableError(int errorCode) {
        // Code 9 (SERVICE_INVALID) gives false here, though the library counts it as
        // user-resolvable too.
        return errorCode >= 1 && errorCode <= 3;
    }

    /**
     * @param errorCode a ConnectionResult code
     * @return the code's name, or UNKNOWN_ERROR_CODE(n)
     */
    public String getErrorString(int errorCode) {
        // Codes past the table's end, such as 99, come out as UNKNOWN_ERROR_CODE(n) here even
        // where the library names them.
        if (errorCode >= 0 && errorCode < NAMES.length && NAMES[errorCode] != null) {
            return NAMES[errorCode];
        }
        return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
