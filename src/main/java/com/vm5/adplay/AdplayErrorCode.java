/*
 * A fixed set of ad failures, each with a numeric code and a readable description; toString joins
 * them, so ERR_NETWORK_ERROR prints 5 : Network error.
 */
package com.vm5.adplay;

public enum AdplayErrorCode
{
    ERR_UNKNOWN(0, "Unknown error"),
    ERR_UNDER_LOADING(1, "Previous ad is under loading"),
    ERR_UNDER_SHOWING(2, "Previous ad is under playing"),
    ERR_BAD_REQUEST(3, "Bad request: Invalid userId, key or ad_id"),
    ERR_NO_INIT(4, "Not initialized! Please call init() first"),
    ERR_NETWORK_ERROR(5, "Network error"),
    ERR_SERVER_ERROR(6, "Server error"),
    ERR_NO_VM(7, "No available Adplay VM"),
    ERR_OS_NOT_SUPPORT(8, "Android version should be 4.3 or above"),
    ERR_DOWNLOAD_ERROR(9, "Download resource error"),
    ERR_NOT_READY(10, "Ad is not ready to show");

    private final int code;
    private final String description;

    /**
     * Codes run from 0 to 10 in declaration order, so each code equals its constant's ordinal.
     */
    private AdplayErrorCode(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    public int getCode() { return code; }

    public String getDescription() { return description; }

    @Override
    public String toString()
    {
        return code + " : " + description;
    }

}
