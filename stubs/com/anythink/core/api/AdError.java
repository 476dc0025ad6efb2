// Stand-in for the ad network SDK, which is not served and not rebuilt: a load failure.
package com.anythink.core.api;

public class AdError {
    /** For tests alone: while set, every ad load fails with this code. */
    public static String loadFailureCode;

    private final String code;
    private final String fullErrorInfo;

    public AdError(String code, String fullErrorInfo) {
        this.code = code;
        this.fullErrorInfo = fullErrorInfo;
    }

    /** The failure that a load ends in now, or null when it succeeds. */
    public static AdError loadFailure() {
        return loadFailureCode == null ? null : new AdError(loadFailureCode, "code: " + loadFailureCode + ", load failed");
    }

    public String getCode() {
        return code;
    }

    public String getFullErrorInfo() {
        return fullErrorInfo;
    }
}
