/*
 * Initializes the SDK by passing the API key to CentralManager as the app id.
 */
package com.vm5.adnsdk;

import android.content.Context;

public class VM5ADN {

    public static void initialize(Context context, String apiKey) {
        CentralManager.getInstance(context).setAppId(apiKey);
    }
}
