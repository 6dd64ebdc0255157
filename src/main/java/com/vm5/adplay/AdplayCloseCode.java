/*
 * Reasons a playable trial closed, each with a numeric code and a text; toString joins them, so
 * CLOSE_BUTTON prints "1 : Closed by the close button".
 */
package com.vm5.adplay;

public enum AdplayCloseCode
{
    CLOSE_SYSTEM_LEAVE(0, "Closed by the system"),
    CLOSE_BUTTON(1, "Closed by the close button"),
    CLOSE_SYSTEM_BACKKEY(2, "Closed by the back key"),
    CLOSE_TOSTORE(3, "Left to the store"),
    CLOSE_TRIAL_END(4, "Closed at the end of the trial");

    private final int code;
    private final String description;

    private AdplayCloseCode(int code, String description)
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
