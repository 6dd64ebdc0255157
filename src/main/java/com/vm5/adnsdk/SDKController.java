/*
 * Holds process-wide SDK settings: the app id, a DeviceInfo built from the first context, a static
 * test-mode flag and the SDK version strings. getInstance(Context) creates the single instance on
 * first use, and the no-argument getters throw IllegalStateException until that has happened.
 */
package com.vm5.adnsdk;

import android.content.Context;

class SDKController {
    private static final String TAG = "SDKController";

    private static volatile SDKController instance = null;
    /**
     * Static, so it survives reset and applies to any later instance.
     */
    private static boolean testMode = false;

    private DeviceInfo core = null;
    private String appId;

    public static SDKController getInstance(Context context) {
        if (instance == null) {
            synchronized (SDKController.class) {
                if (instance == null) {
                    instance = new SDKController(context);
                }
            }
        }

        return instance;
    }

    public static SDKController getInstance() {
        return getInstanceOrThrow();
    }

    public static SDKController getInstanceOrThrow() {
        if (instance == null) {
            throw new IllegalStateException("SDKController was not initialized");
        }

        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Only clears the static reference. The next getInstance(Context) builds a new controller with
     * a new DeviceInfo, while testMode keeps its value.
     */
    public void reset() {
        instance = null;
    }


    private void initCore(Context context) {
        if (core == null) {
            core = new DeviceInfo(context);
        }
    }

    public String getVersionCode() {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public String getVersionName() {
        return "0.0.11";
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public String getSdkName() {
        if (testMode) {
            return "VMFiveADN_testmode";
        } else {
            return "VMFiveADN";
        }
    }

    public void setTestMode(boolean testMode) {
        SDKController.testMode = testMode;
    }

    /**
     * Null when the controller was created with a null context.
     */
    DeviceInfo getCore() {
        return core;
    }

    String getAppId() {
        return appId;
    }

    DeviceInfo getDeviceInfo() {
        return getCore();
    }

    String getAppKey() {
        return getAppId();
    }

    String getSdkVersion() {
        return getVersionName();
    }

    String getSdkBuild() {
        return getVersionCode();
    }

    SDKController(Context context) {
        // The constructor publishes itself as the instance, so creating one directly also replaces
        // the singleton.
        instance = null;
        if (context != null) {
            initCore(context);
        }

        instance = this;
        Logger.info(TAG, "SDKController constructed!");
    }
}
