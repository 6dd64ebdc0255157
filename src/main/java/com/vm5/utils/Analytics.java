/*
 * Builds analytics log records for one ad-play session and hands each one to the shared
 * AdplayLogger singleton. The constructor reads identifiers and device details once, from the
 * Context and the Utils helpers, and creates a random session id that is also stored as a couple
 * token. Every public send method ends in one of the two private sendEvent overloads. Each
 * overload calls buildEventPayload to build a new JSON envelope with common, meta, profile and
 * device sections, adds the event type, name and extra, and passes the result to submitLog.
 * Setters change fields that later payloads read, so a value set after an event only shows up in
 * events sent after it.
 */
package com.vm5.utils;

import android.content.Context;
import android.location.Location;

import com.vm5.adplay.Constants;
import com.vm5.logger.AdplayLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing here is synchronized, so the first-click flags and the fields behind the setters are
 * plain shared state for whichever threads call into an instance.
 */
public class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * Only appears as text inside the debug line written by submitLog.
     */
    private static final boolean debugEnabled = true;
    /**
     * Copied into logVersion by the constructor. setLogVersion later changes the payload's sdkvs
     * value but not the version printed in the debug line.
     */
    private static final String sdkVersion = Constants.ADPLAY_SDK_VERSION;

    /**
     * STATE EVENT
     *
     * Names sent with sendStateEvent
     */
    public static final String STATE_INIT = "init";
    public static final String STATE_LOADLIST_SHOULD_CALLBACK = "init_loadlist_should_callback";
    public static final String STATE_INIT_BAD_REQUEST = "init_bad_request";
    public static final String STATE_INIT_OS_NOT_SUPPORT = "init_os_not_support";
    public static final String STATE_INIT_READY = "init_ready";
    public static final String STATE_INIT_UNDER_SHOWING = "init_under_showing";
    public static final String STATE_INIT_LOADLIST = "init_loadlist";

    public static final String STATE_LOADAD = "loadad";
    public static final String STATE_LOADAD_NONET = "loadad_no_network";
    public static final String STATE_LOADAD_BADNET = "loadad_badnet";
    public static final String STATE_LOADAD_SERVER_ERROR = "loadad_server_error";
    public static final String STATE_LOADAD_INIT_INVALID = "loadad_init_invalid";
    public static final String STATE_LOADAD_BAD_ADID = "loadad_bad_adid";
    public static final String STATE_LOADAD_START_DOWNLOAD = "loadad_start_download";
    public static final String STATE_LOADAD_RESOURCE_FAILED = "loadad_resource_failed";
    public static final String STATE_LOADAD_COMPLETE = "loadad_complete";
    public static final String STATE_LOADAD_UNDER_LOADING = "loadad_under_loading";
    public static final String STATE_LOADAD_UNDER_SHOWING = "loadad_under_showing";
    public static final String STATE_LOADAD_REQUEST_ADINFO = "loadad_request_adinfo";

    public static final String STATE_LOADLIST = "loadlist";
    public static final String STATE_LOADLIST_NONET = "loadlist_no_network";
    public static final String STATE_LOADLIST_BADNET = "loadlist_badnet";
    public static final String STATE_LOADLIST_SERVER_ERROR = "loadlist_server_error";
    public static final String STATE_LOADLIST_INIT_INVALID = "loadlist_init_invalid";
    public static final String STATE_LOADLIST_START_DOWNLOAD = "loadlist_start_download";
    public static final String STATE_LOADLIST_STOP_DOWNLOAD = "loadlist_stop_download";
    public static final String STATE_LOADLIST_RESOURCE_FAILED = "loadlist_resource_failed";
    public static final String STATE_LOADLIST_COMPLETE = "loadlist_complete";
    public static final String STATE_LOADLIST_READY = "loadlist_ready";
    public static final String STATE_LOADLIST_UNDER_LOADING = "loadlist_under_loading";
    public static final String STATE_LOADLIST_UNDER_INIT_LOADING = "loadlist_under_init_loading";
    public static final String STATE_LOADLIST_UNDER_SHOWING = "loadlist_under_showing";
    public static final String STATE_LOADLIST_REQUEST_LIST = "loadlist_request_list";

    public static final String STATE_SHOW = "show";
    public static final String STATE_SHOW_NONET = "show_no_network";
    public static final String STATE_SHOW_BADNET = "show_badnet";
    public static final String STATE_SHOW_SERVER_ERROR = "show_server_error";
    public static final String STATE_SHOW_INIT_INVALID = "show_init_invalid";
    public static final String STATE_SHOW_BAD_ADID = "show_bad_adid";
    public static final String STATE_SHOW_AD_REQUEST = "show_ad_request";
    public static final String STATE_SHOW_AD_RESPONSE = "show_ad_response";
    public static final String STATE_SHOWN = "shown";
    public static final String STATE_SHOW_UNDER_SHOWING = "show_under_showing";
    public static final String STATE_SHOW_COMMON_RESOURCE_FAILED = "show_common_resource_failed";
    public static final String STATE_SHOW_AD_RESOURCE_FAILED = "show_ad_resource_failed";
    public static final String STATE_SHOW_GAME_LIST = "show_game_list";

    /**
     * Apart from the two first-click states, no state name below gets special handling in this
     * class. Callers pass them straight through sendStateEvent.
     */
    public static final String STATE_AUDIO_CODEC_ERROR = "audio_codec_error";
    public static final String STATE_BAD_COUNTDOWN = "bad_countdown";
    public static final String STATE_VIDEO_CODEC_ERROR = "video_codec_error";
    public static final String STATE_BADNET = "badnet";
    public static final String STATE_CONNECT_VIDEO_WS = "connect_video";
    public static final String STATE_CONNECT_AUDIO_WS = "connect_audio";
    public static final String STATE_CONNECT_CTRL_WS = "connect_control";
    public static final String STATE_FIRST_VIDEO = "first_video";
    public static final String STATE_FIRST_AUDIO = "first_audio";
    public static final String STATE_GET_VIDEO = "get_video";
    public static final String STATE_GET_AUDIO = "get_audio";
    public static final String STATE_GET_CTRL = "get_control";
    public static final String STATE_ERROR_CTRL = "error_control";
    public static final String STATE_ERROR_AUDIO = "error_audio";
    public static final String STATE_ERROR_VIDEO = "error_video";
    /**
     * These two names are the only values sendTouchEvent forwards. Each is sent at most once per
     * instance.
     */
    public static final String STATE_INTRO_CLICK = "intro_first_click";
    public static final String STATE_PLAYING_CLICK = "playing_first_click";

    public static final String STATE_POOR_NETWORK = "poornet";
    public static final String STATE_AUTO_START = "auto_start";
    public static final String STATE_INTRO_BADNET = "intro_detect_badnet";
    public static final String STATE_INTRO_BAD_RENDER = "intro_detect_badrender";
    public static final String STATE_INTRO_DETECT_PASS = "intro_detect_pass";
    public static final String STATE_PLAYING = "playing";
    public static final String STATE_START_BTN_CLICK = "start_btn_click";
    public static final String STATE_PLAYEND = "play_end";

    /**
     * TO STORE EVENT
     *
     * Names sent with sendToStoreEvent and sendAutoToStoreEvent
     */
    public static final String TOSTORE_TOP_STORE = "top_store";
    public static final String TOSTORE_B_BADNET = "badnet_b_store";
    public static final String TOSTORE_BAD_CONNECTION_B_STORE = "bad_connection_b_store";
    public static final String TOSTORE_EXPIRE_AUTO = "expire_auto_store";
    public static final String TOSTORE_AUTO_END = "end_auto_store";
    public static final String TOSTORE_END_B_STORE = "end_b_store";

    /**
     * CLOSE EVENT
     *
     * Names sent with sendCloseEvent
     */
    public static final String CLOSE_TOP_EXIT = "top_exit";
    public static final String CLOSE_EXIT_BTN_CLICK = "exit_btn_click";
    public static final String CLOSE_SYSTEM_BACK = "system_back";
    public static final String CLOSE_SYSTEM_OUT = "system_out";

    /**
     * -1 is the "unset" marker. buildEventPayload reports meta.trial_max_time as JSON null until
     * setTrialMaxTime stores another value, so a real value of -1 cannot be reported.
     */
    private int trialMaxTime = -1;

    private String appId;
    private String apkId;
    private String adId;
    private String campaignId;
    private String logVersion;
    private String clientId;
    private String googleAdId;
    private String sessionId;
    private HashMap<String, String> coupleTokens;
    private String screenSize;
    private String language;

    private String userId;
    private String androidDeviceId;
    private String androidId;
    private String wifiMacAddr;
    private String adsId;
    private Location location;
    private String ipAddr;
    private String os;
    private String osVersion;
    private String networkType;
    private String deviceName;

    private double timeZone;

    /**
     * -100 means "no game order", which is sent as JSON null. Any other value, negatives included,
     * is sent as a number.
     */
    private int gameOrder = -100;
    /**
     * These -1 markers are replaced in the constructor with values from Constants. If a constant
     * is itself -1, its meta field is still sent as JSON null.
     */
    private int poornetCount = -1;
    private int endAutoStoreSec = -1;
    private int introAutoStoreSec = -1;

    /**
     * Once set, these flags never go back to false, which limits each first-click state to one
     * send per instance.
     */
    private boolean introClickSent = false;
    private boolean playingClickSent = false;

    /**
     * Reads everything up front, so location, IP address and network type describe the device when
     * the object was built and are not refreshed for each event. chapterId is stored as apkId and
     * reported as chapter_id.
     */
    public Analytics(Context context, String userId, String chapterId,
                     String adId, String campaignId, String adsId) {
        this.coupleTokens = new HashMap<String, String>();

        this.userId = userId;
        this.appId = Utils.getPackageName(context);
        this.apkId = chapterId;
        this.adId = adId;
        this.campaignId = campaignId;

        this.logVersion = sdkVersion;
        this.clientId = Utils.getUniqueId(context);
        this.sessionId = generateSessionId();

        // Stored once here. setSessionId later changes @session_token but leaves this couple-token
        // entry holding the original id.
        this.coupleTokens.put("adplay_session_id", sessionId);

        this.screenSize = Utils.getDisplaySize(context);
        this.language = currentLocale();
        this.androidDeviceId = Utils.getTelephonyId(context);
        this.androidId = Utils.getAndroidId(context);
        this.wifiMacAddr = Utils.getWifiMacAddr(context);
        this.adsId = adsId;
        this.location = Utils.getLocation(context);
        this.ipAddr = Utils.getIpAddr(context);
        this.os = "android";
        this.osVersion = Utils.getAndroidVersion();
        this.networkType = Utils.getNetworkType(context);
        this.deviceName = Utils.getDeviceName();
        this.timeZone = Utils.getTimeZone();

        this.poornetCount = Constants.POORNET_CNT;
        this.endAutoStoreSec = Constants.END_AUTO_TO_STORE_SEC;
        this.introAutoStoreSec = Constants.INTRO_AUTO_TO_STORE_SEC;

    }

    /**
     * A random UUID in its 36-character string form, so each instance gets its own session.
     */
    private String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    private String currentLocale() {
        // Locale.toString form, for example "en_US", reported as device.language.
        return Locale.getDefault().toString();
    }

    /**
     * Milliseconds since the Unix epoch, read again for every payload.
     */
    private long currentEpochTime() {
        return System.currentTimeMillis();
    }

    /**
     * A null or empty reason becomes "none", so this overload always sends an extra with a reason
     * key. The fail methods below instead drop the extra when the reason is empty.
     */
    public void sendStateEvent(String state, String reason) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("reason", (reason == null || reason.length() == 0) ? "none" : reason);
        } catch (JSONException ignored) {}

        sendEvent("state", state, extra);
    }

    public void sendStateEvent(String state, JSONObject extra) {
        sendEvent("state", state, extra);
    }

    public void sendStateEvent(String state) {
        sendEvent("state", state);
    }

    public void sendInitFailEvent(String initFailState) {
        sendEvent("init_fail", initFailState);
    }

    public void sendLoadAdFailEvent(String loadAdFailState, String reason) {
        if (reason == null || reason.length() == 0) {
            sendEvent("loadad_fail", loadAdFailState);
        } else {
            JSONObject extra = new JSONObject();
            try {
                extra.put("reason", reason);
            } catch (JSONException ignored) {}

            sendEvent("loadad_fail", loadAdFailState, extra);
        }
    }

    /**
     * Same split as sendLoadAdFailEvent, under event type loadlist_fail.
     */
    public void sendLoadListFailEvent(String loadAdListFailState, String reason) {
        if (reason == null || reason.length() == 0) {
            sendEvent("loadlist_fail", loadAdListFailState);
        } else {
            JSONObject extra = new JSONObject();
            try {
                extra.put("reason", reason);
            } catch (JSONException ignored) {}

            sendEvent("loadlist_fail", loadAdListFailState, extra);
        }
    }

    /**
     * Same split again, under event type show_fail.
     */
    public void sendShowFailEvent(String showFailState, String reason) {
        if (reason == null || reason.length() == 0) {
            sendEvent("show_fail", showFailState);
        } else {
            JSONObject extra = new JSONObject();
            try {
                extra.put("reason", reason);
            } catch (JSONException ignored) {}

            sendEvent("show_fail", showFailState, extra);
        }
    }

    public void sendBadConnectionEvent(String badConnectionState) {
        sendEvent("bad_connection", badConnectionState);
    }

    public void sendGameTerminateEvent(String type, JSONObject extra) {
        if (extra == null) {
            sendEvent("game_terminate", type);
        } else {
            sendEvent("game_terminate", type, extra);
        }
    }

    // Each first-click state is sent only once
    public void sendTouchEvent(String touchState) {
        // A null touchState throws NullPointerException here. Any state other than the two
        // first-click names returns without sending anything.
        if (touchState.equals(STATE_INTRO_CLICK)) {
            // For example, a first intro click sets the flag and falls through to the send. A
            // second intro click finds the flag set and returns, so only one intro_first_click
            // state ever goes out.
            if (!introClickSent) {
                introClickSent = true;
            } else {
                return;
            }
        } else if (touchState.equals(STATE_PLAYING_CLICK)) {
            if (!playingClickSent) {
                playingClickSent = true;
            } else {
                return;
            }
        } else {
            return;
        }

        // Sent as a "state" event with a JSON null extra.
        sendStateEvent(touchState);
    }

    /**
     * Uses the same TOSTORE names as sendToStoreEvent. Only the event type, auto_store versus
     * user_store, tells the two apart.
     */
    public void sendAutoToStoreEvent(String toStoreState) {
        sendEvent("auto_store", toStoreState);
    }

    public void sendToStoreEvent(String toStoreState) {
        sendEvent("user_store", toStoreState);
    }

    public void sendCloseEvent(String closeState) {
        sendEvent("user_exit", closeState);
    }

    /**
     * Adds "sec" to the caller's own extra object, replacing any existing sec value. A null extra
     * throws NullPointerException before anything is sent.
     */
    public void sendPlayTimeClockEvent(int second, JSONObject extra) {
        try {
            extra.put("sec", second);
        } catch (JSONException ignore) {}

        sendPerfEvent("play_time_clock", extra);
    }

    /**
     * Same as sendPlayTimeClockEvent, under the name intro_time_clock.
     */
    public void sendIntroTimeClockEvent(int second, JSONObject extra) {
        try {
            extra.put("sec", second);
        } catch (JSONException ignore) {}

        sendPerfEvent("intro_time_clock", extra);
    }



    /**
     * Every timing event goes out with event type "perf".
     */
    private void sendPerfEvent(String name, JSONObject extra) {
        sendEvent("perf", name, extra);
    }

    /**
     * buildEventPayload always returns an object. If adding the type, name or extra throws,
     * submitLog is skipped and the event is dropped after the optional stack trace.
     */
    private void sendEvent(String type, String name, JSONObject extra) {
        JSONObject logForm = buildEventPayload();
        try {
            logForm.put("@event_type", type);
            logForm.put("@event_name", name);
            logForm.put("@event_extra", extra);
            submitLog(logForm);
        } catch (JSONException jex) {
            if (AdLog.isErrorLoggingEnabled()) {
                jex.printStackTrace();
            }
        }
    }

    private void sendEvent(String type, String name) {
        JSONObject logForm = buildEventPayload();
        try {
            logForm.put("@event_type", type);
            logForm.put("@event_name", name);
            logForm.put("@event_extra", JSONObject.NULL);
            submitLog(logForm);
        } catch (JSONException jex) {
            if (AdLog.isErrorLoggingEnabled()) {
                jex.printStackTrace();
            }
        }
    }



    /**
     * The debug line looks like "send[true]: <sdkVersion>: {json}". Delivery, batching and retries
     * belong to AdplayLogger.
     */
    private void submitLog(JSONObject logJson) {
        AdLog.d(TAG, "send[" + debugEnabled + "]: " + sdkVersion + ": " + logJson.toString());
        if (logJson != null) {
            AdplayLogger.getInstance().submit(logJson);
        }
    }

    /**
     * Builds new nested objects on each call, so no two events share a mutable JSON tree. Each
     * null or empty string becomes JSON null; for example, userId "" gives "user_id": null. If a
     * put throws partway, the partly filled logForm is still returned.
     */
    private JSONObject buildEventPayload() {
        JSONObject logForm = new JSONObject();
        JSONObject profileTokens = new JSONObject();
        JSONObject common = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject geoLocation = new JSONObject();

        try {
            common.put("user_id", (this.userId == null || this.userId.length() == 0) ? JSONObject.NULL : this.userId); // user id
            common.put("host_app_id", (appId == null || appId.length() == 0) ? JSONObject.NULL : appId); // host app package id
            common.put("chapter_id", (apkId == null || apkId.length() == 0) ? JSONObject.NULL : apkId); // apk id
            common.put("ad_id", (adId == null || adId.length() == 0) ? JSONObject.NULL : adId);
            common.put("sdkvs", (logVersion == null || logVersion.length() == 0) ? JSONObject.NULL : logVersion); // sdk version
            // Compares against the -100 marker described at the field. Any other order, such as 0
            // or 3, is written as a number.
            common.put("game_order", (gameOrder == -100) ? JSONObject.NULL : gameOrder);

            // The four meta values share the same rule: -1 becomes JSON null and anything else is
            // written as is.
            meta.put("trial_max_time", (trialMaxTime == -1) ? JSONObject.NULL : trialMaxTime);
            meta.put("poornet_cnt", (poornetCount == -1) ? JSONObject.NULL : poornetCount);
            meta.put("end_autostore_sec", (endAutoStoreSec == -1) ? JSONObject.NULL : endAutoStoreSec);
            meta.put("intro_autostore_sec", (introAutoStoreSec == -1) ? JSONObject.NULL : introAutoStoreSec);

            profileTokens.put("cid", (clientId == null || clientId.length() == 0) ? JSONObject.NULL : clientId); // cid
            // Takes its value from clientId, the same field behind "cid", so the two keys always
            // carry the same value.
            profileTokens.put("android_unique_id", (clientId == null || clientId.length() == 0) ? JSONObject.NULL : clientId); // unique id
            profileTokens.put("android_gaid", (googleAdId == null || googleAdId.length() == 0) ? JSONObject.NULL : googleAdId); // google ad id
            profileTokens.put("android_id", (androidId == null || androidId.length() == 0) ? JSONObject.NULL : androidId); // android id
            profileTokens.put("android_device_id", (androidDeviceId == null || androidDeviceId.length() == 0) ? JSONObject.NULL : androidDeviceId); // telephony id
            profileTokens.put("android_mac", (wifiMacAddr == null || wifiMacAddr.length() == 0) ? JSONObject.NULL : wifiMacAddr); // wifi mac address
            device.put("language", (language == null || language.length() == 0) ? JSONObject.NULL : language); // device language
            device.put("resolution", (screenSize == null || screenSize.length() == 0) ? JSONObject.NULL : screenSize); // resolution

            // If location is null, lat and lon are both JSON null. Otherwise both come from the
            // same Location captured at construction.
            geoLocation.put("lat", (location == null) ? JSONObject.NULL : location.getLatitude()); // latitude
            geoLocation.put("lon", (location == null) ? JSONObject.NULL : location.getLongitude());// longitude

            device.put("geo_location", geoLocation);
            device.put("ip", (ipAddr == null || ipAddr.length() == 0) ? JSONObject.NULL : ipAddr); // ip address
            device.put("os", (os == null || os.length() == 0) ? JSONObject.NULL : os); // os name
            device.put("osvs", (osVersion == null || osVersion.length() == 0) ? JSONObject.NULL : osVersion); // os version
            device.put("net", (networkType == null || networkType.length() == 0) ? JSONObject.NULL : networkType); // network type
            device.put("term", (deviceName == null || deviceName.length() == 0) ? JSONObject.NULL : deviceName); // device name

            /**
             * BUILD LOGFORM
             */
            logForm.put("@session_token", (sessionId == null || sessionId.length() == 0) ? JSONObject.NULL : sessionId);
            logForm.put("@profile_tokens", profileTokens);
            // Built from the map as it stands when this payload is made, so tokens added later
            // only appear in later events.
            logForm.put("@couple_tokens", new JSONObject(coupleTokens));
            // Records when the payload was built, not when the logger delivers it.
            logForm.put("@client_epoch_time", currentEpochTime());
            logForm.put("@client_timezone", timeZone);
            logForm.put("common", common);
            logForm.put("meta", meta);
            logForm.put("device", device);
        } catch (JSONException jex) {
            if (AdLog.isErrorLoggingEnabled()) {
                jex.printStackTrace();
            }
        }

        return logForm;
    }

    public void release() {

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String mAppId) {
        this.appId = mAppId;
    }

    public String getApkId() {
        return apkId;
    }

    public void setApkId(String mApkId) {
        this.apkId = mApkId;
    }

    public String getAdId() { return adId; }

    public void setAdId(String mAdId) { this.adId = mAdId; }

    public String getCampaignId() { return campaignId; }

    public void setCampaignId(String mCampaignId) { this.campaignId = mCampaignId; }

    public String getLogVersion() {
        return logVersion;
    }

    public void setLogVersion(String mLogVersion) {
        this.logVersion = mLogVersion;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String mClientId) {
        this.clientId = mClientId;
    }

    public String getGoogleAdId() {
        return googleAdId;
    }

    public void setGoogleAdId(String mGoogleAdId) {
        this.googleAdId = mGoogleAdId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String mSessionId) {
        this.sessionId = mSessionId;
    }
    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String mScreenSize) {
        this.screenSize = mScreenSize;
    }

    /**
     * For example, width 1080 and height 1920 give "1080x1920".
     */
    public void setScreenSize(int width, int height) {
        this.screenSize = String.valueOf(width) + "x" + String.valueOf(height);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String mLanguage) {
        this.language = mLanguage;
    }

    /**
     * Passing -1 makes trial_max_time report as JSON null again.
     */
    public void setTrialMaxTime(int trial_max_time) {
        this.trialMaxTime = trial_max_time;
    }

    /**
     * HashMap.put semantics apply: a repeated key replaces the earlier value, including the
     * adplay_session_id entry put there by the constructor.
     */
    public void addCoupleToken(String key, String value) {
        this.coupleTokens.put(key, value);
    }

    /**
     * Passing -100 clears the order, so common.game_order reports as JSON null.
     */
    public void setGameOrder(int order) { this.gameOrder = order; }

}
