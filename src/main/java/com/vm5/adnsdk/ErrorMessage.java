/*
 * Error kinds whose toString yields a readable message instead of the constant name.
 */
package com.vm5.adnsdk;

public enum ErrorMessage {

    GENERIC, RESOURCES_DOWNLOAD_FAIL, NOTREADY, NOTVISIBLE;

    @Override
    public String toString() {
        String message = "";
        switch(this) {
            case GENERIC:
                message = "Generic error.";
                break;
            case RESOURCES_DOWNLOAD_FAIL:
                message = "Resources download fail.";
                break;
            case NOTREADY:
                message = "Ad not ready.";
                break;
            case NOTVISIBLE:
                message = "Fail to render Ad";
                break;
            default:
                // Not reached with the current four constants; any constant added without a case
                // shows its plain name.
                message = super.toString();
        }
        return message;
    }
}
