/*
 * Stateless static helpers for rewriting request and store URLs, hashing, reading device and
 * network facts, deleting folders and blurring bitmaps. The device queries catch exceptions and
 * return null rather than throw, so callers must allow for null.
 */
package com.vm5.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.vm5.adplay.Constants;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    private static final String LOG_TAG = "Utils";

    /**
     * The hosts of the playable-ad API, its mock and its materials. The system property
     * "vm5.adplay.url" (a base URL such as http://127.0.0.1:8080) takes the place of each; unset,
     * the named host is kept.
     */
    private static final String[] HOSTS = {
            "api.adserver.vm5apis.com", "mock.adserver.vm5apis.com", "materials.adplay.vm5apis.com"};

    public static String getHttpUrl(String url) {
        for (String host : HOSTS) {
            String prefix = "http://" + host;
            if (url.startsWith(prefix)) {
                String base = System.getProperty("vm5.adplay.url",
                        (Constants.ENABLE_HTTPS ? "https://" : "http://") + host);
                return base + url.substring(prefix.length());
            }
        }
        return url;
    }

    public static String getMd5(String str) {
        try {
            // Returns the MD5 of the UTF-8 bytes as 32 lower-case hex digits, or null on failure.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "getMd5: " + e);
            return null;
        }
    }

    public static String getUserAgent() {
        // Shaped as Android-SDK/version (Linux; Android release; model).
        return "Android-SDK/" + Constants.ADPLAY_SDK_VERSION + " (Linux; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
    }

    /**
     * A random id made once per install and kept in the SDK's preferences.
     */
    public static String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("adplay_prefs", Context.MODE_PRIVATE);
        String id = prefs.getString("unique_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() stores the value asynchronously; the new id is returned right away.
            prefs.edit().putString("unique_id", id).apply();
        }
        return id;
    }

    /**
     * Android 4.3 (API 18) or above, as ERR_OS_NOT_SUPPORT says.
     */
    public static boolean isAndroidSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the connectivity service is unavailable, and also when no network is
        // active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Every connected network is fast enough except the 2G mobile ones.
     */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any type other than mobile, such as Wi-Fi, counts as fast.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // These subtypes are the 2G mobile technologies. All others, including unknown ones, count
        // as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /**
     * The advertising id comes from Google Play services, which this build does not bundle.
     */
    public static String getGoogleAdId(Context context) {
        return null;
    }

    public static void deleteRecursive(File file) {
        // Children are deleted first, because File.delete does not remove a directory that still
        // has entries.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Shrinks the bitmap by scale, then box-blurs it with the given radius (in pixels of the
     * shrunk bitmap) in two passes. Returns a new bitmap; the input is left to the caller.
     */
    public static Bitmap fastblur2(Bitmap sentBitmap, float radius, float scale) {
        // Example: 400×300 at scale 0.25 becomes 100×75. Math.max keeps each side at least 1. The
        // copy is mutable ARGB_8888, so setPixels can write to it.
        int w = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is truncated and raised to at least 1; 0.5 gives 1.
        int r = Math.max(1, (int) radius);
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // A horizontal pass followed by a vertical one equals averaging each (2r+1)×(2r+1) square
        // away from the edges.
        pix = boxBlur(pix, w, h, r, true);
        pix = boxBlur(pix, w, h, r, false);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Each output pixel is the mean of each channel over up to 2r+1 neighbours along its row or
     * column. At the edges the window is clipped, so with r = 2 the pixel at i = 0 averages only 3
     * values.
     */
    private static int[] boxBlur(int[] src, int w, int h, int r, boolean horizontal) {
        int[] dst = new int[src.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                long a = 0, red = 0, g = 0, b = 0;
                int n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = horizontal ? src[line * w + k] : src[k * w + line];
                    // >>> treats alpha as unsigned, so an opaque pixel adds 255, not -1.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Integer division truncates each channel's mean.
                int out = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                dst[horizontal ? line * w + i : i * w + line] = out;
            }
        }
        return dst;
    }

    /**
     * Play-store web links become market:// links, so the store app opens them; others are kept.
     */
    public static String replaceGooglePlayLink(String url) {
        String[] prefixes = {"https://play.google.com/store/apps/", "http://play.google.com/store/apps/"};
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) {
                // The part after store/apps/ is kept, so details?id=X becomes the market scheme
                // followed by details?id=X.
                return "market://" + url.substring(prefix.length());
            }
        }
        return url;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Raw pixels, width first, as reported for the current orientation.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getTelephonyId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without the phone-state permission; that is
            // caught and null is returned.
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getWifiMacAddr(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static Location getLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Returns the network provider's last known fix, which is null when there is none.
            // Missing permission is caught and also gives null.
            return lm == null ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    public static String getIpAddr(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4. Interfaces and addresses are taken in the order
                    // the system lists them.
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "getIpAddr: " + e);
        }
        return null;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network gives "none". Otherwise the type name is lowercased, e.g. "WIFI"
        // becomes "wifi".
        String name = info == null ? "none" : info.getTypeName();
        return name == null ? "unknown" : name.toLowerCase();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The current offset from UTC in hours, e.g. 9.0 for Tokyo or 5.5 for India.
     */
    public static double getTimeZone() {
        // getOffset includes daylight saving at the current moment. Milliseconds are divided by
        // 3,600,000, so an offset of 19,800,000 gives 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }
}
