/*
 * Reads device, screen, network and package facts from the context on each call; nothing is
 * cached, so every getter reflects the current configuration. Screen sizes come from the
 * resources' DisplayMetrics and display sizes from the default Display. The default sizes convert
 * the screen pixels to dp.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * What the ad server is told about the device and the app. Identifiers that need a permission the
 * app does not hold (IMEI, IMSI, MAC, location) or Play Services (advertising id) are null.
 */
class DeviceInfo {
    private Context context;

    DeviceInfo(Context context) {
        // Uses the application context when there is one, so the object never keeps an Activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    private Point displaySize() {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    int getScreenWidth() {
        return metrics().widthPixels;
    }

    int getScreenHeight() {
        return metrics().heightPixels;
    }

    int getDisplayWidth() {
        return displaySize().x;
    }

    int getDisplayHeight() {
        return displaySize().y;
    }

    /** The screen width in dp, the size asked for when the ad type names none. */
    int getDefaultWidth() {
        // Pixels divided by density, truncated: 1080 px at density 2.625 gives 411.43, so 411 dp.
        return (int) (getScreenWidth() / metrics().density);
    }

    int getDefaultHeight() {
        return (int) (getScreenHeight() / metrics().density);
    }

    int getOrientation() {
        return context.getResources().getConfiguration().orientation;
    }

    boolean isTablet() {
        // True for large and xlarge screen layouts, since the size values are ordered small,
        // normal, large, xlarge.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private NetworkInfo activeNetwork() {
        try {
            // A missing ACCESS_NETWORK_STATE permission throws; that failure and any other count
            // as no network.
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    boolean isRoaming() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isRoaming();
    }

    String getNetworkType() {
        NetworkInfo info = activeNetwork();
        // The type name, such as "WIFI" or "MOBILE", or "none" when there is no active network.
        return info != null ? info.getTypeName() : "none";
    }

    float getScreenDensity() {
        return metrics().density;
    }

    String getPackageName() {
        return context.getPackageName();
    }

    String getAppVersion() {
        try {
            // The manifest's versionName, or "" when the package info can't be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    String getImsi() {
        return null;
    }

    String getImei() {
        return null;
    }

    String getAdvertisingId() {
        return null;
    }

    String getWifiMac() {
        return null;
    }

    String getLocation() {
        return null;
    }

    String getUserAgent() {
        // The system's default HTTP agent, which may be null.
        return System.getProperty("http.agent");
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    String getSerialNumber() {
        return Build.SERIAL;
    }

    /** The access code the ad server last sent ("ac"). */
    String getAccessCode() {
        return PrefConfig.getValue("ac");
    }
}
