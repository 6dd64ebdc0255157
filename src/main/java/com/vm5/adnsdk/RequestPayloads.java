/*
 * Builds the JSON bodies sent to the ad server: the connect request with a nested device and app
 * object, the fetch request for a placement, a grouped list of apps, and a single event record.
 * Each builder starts an empty JSONObject and fills it from its arguments, SDKController's device
 * info or cached preferences. An exception inside its try stops the filling and the object is
 * returned as built so far. In test mode the connect payload takes app id, key and secret from the
 * split constants in place of the running app's package and key.
 */
package com.vm5.adnsdk;

import org.json.JSONArray;
import org.json.JSONObject;

class RequestPayloads {

    /**
     * Each of these three constants is stored in two parts that AppUtils.decodeParts joins into
     * one value; only buildAppPayloadWithKeys uses them.
     */
    private static final String[] appIdParts = {
            "Epg/+3uiipRy4J0mRK3g51OG",
            "cfdS1Q3Pv7oThPNVIMaEgj7p"
    };
    private static final String[] appKeyParts = {
            "/UhUEqhpBVogwKI+gkXczo7Rh9Qeq2Gj",
            "yH5nIstRMm5DpcQMsXLsrL/ivuAsyVnF"
    };
    private static final String[] appSecretParts = {
            "tcrFXSUHFtFEUbaO4t5vITCn8RbBoMcTBLPoWfoNhf54Lip72fnGgHNIUZY=",
            "gPz2bUY/IeUnNNC80elfQwGUyCLzwv91RNCHNNR76MtWT04Vqp2t5BYlPrk="
    };
    /**
     * Sent as "ch" and mixed into both secret hashes.
     */
    private static final String CHANNEL = "androidSDK";

    /**
     * Codes written as "event" by buildEventPayload; the five time codes run from 1000 to 1100 in
     * steps of 25.
     */
    static enum EventType {
        EVENT_IMPRESSION(0x01),
        EVENT_CLICK(0x02),
        EVENT_TRIAL(0x07),
        EVENT_VIEW(0x09),
        EVENT_ACTION(0x0A),
        EVENT_TIME_0(0x03E8),
        EVENT_TIME_25(0x0401),
        EVENT_TIME_50(0x041A),
        EVENT_TIME_75(0x0433),
        EVENT_TIME_100(0x044C);

        public final int value;

        private EventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    static JSONObject buildConnectPayload(String slotId, String caps) {
        JSONObject requestObj = new JSONObject();
        try {
            // org.json drops a key given a null value, so with no cached cookie for the slot the
            // payload has no "cookie" key.
            requestObj.put("cookie", PrefConfig.getCachedValue(slotId, "cookie"));
            requestObj.put("ac", SDKController.getInstance().getDeviceInfo().getAccessCode());

            // Test mode swaps the running app's package name and key for the built-in ones.
            if (SDKController.isTestMode()) {
                requestObj.put("device", buildAppPayloadWithKeys(caps));
            } else {
                requestObj.put("device", buildAppPayload(caps));
            }
        } catch (Exception ex) {
        }
        return requestObj;
    }

    static JSONObject buildFetchPayload(String slotId, String plm, String type, JSONArray rfs, int width, int height, int cnt) {
        JSONObject requestObj = new JSONObject();
        // Fetched outside the try, but a null DeviceInfo only fails at the "sd" key, leaving a
        // payload that ends with "ih".
        DeviceInfo di = SDKController.getInstance().getDeviceInfo();
        try {
            requestObj.put("cookie", PrefConfig.getCachedValue(slotId, "cookie"));
            requestObj.put("plm", plm);
            requestObj.put("t", type);
            // "iw" and "ih" carry the requested size, while "sw", "sh" and "sd" describe the
            // device display.
            requestObj.put("iw", width);
            requestObj.put("ih", height);
            requestObj.put("sd", di.getScreenDensity());
            requestObj.put("sw", di.getDisplayWidth());
            requestObj.put("sh", di.getDisplayHeight());
            requestObj.put("cnt", cnt);
            requestObj.put("rfs", rfs);
        } catch (Exception ex) {
        }
        return requestObj;
    }

    //build app specific json for connect api
    static JSONObject buildAppPayload(String reqCaps) {
        // Same keys as buildAppPayloadWithKeys; only "app", "key" and the secret input differ.
        JSONObject appObj = new JSONObject();
        String reqApp = SDKController.getInstance().getAppKey();
        DeviceInfo di = SDKController.getInstance().getDeviceInfo();

        try {
            appObj.put("sdk", SDKController.getInstance().getSdkName());
            appObj.put("sdk_v", SDKController.getInstance().getSdkVersion());
            appObj.put("sdk_b", SDKController.getInstance().getSdkBuild());
            appObj.put("caps", reqCaps);
            appObj.put("app", di.getPackageName());
            appObj.put("app_v", di.getAppVersion());
            appObj.put("ch", CHANNEL);
            appObj.put("key", reqApp);
            appObj.put("secret", AppUtils.hashSecret(reqApp + "@" + di.getPackageName() + "/" + CHANNEL + "#" + di.getAppVersion()));
            appObj.put("imsi", di.getImsi());
            appObj.put("imei", di.getImei());
            appObj.put("adid", di.getAdvertisingId());
            appObj.put("ua", di.getUserAgent());
            appObj.put("os", "android");
            appObj.put("os_v", di.getOsVersion());
            appObj.put("wmac", di.getWifiMac());
            appObj.put("sn", di.getSerialNumber());
            appObj.put("sa", true);
            appObj.put("sw", di.getScreenWidth());
            appObj.put("sh", di.getScreenHeight());
            appObj.put("sd", di.getScreenDensity());
            appObj.put("loc", di.getLocation());
            appObj.put("net", di.getNetworkType());
            appObj.put("roaming", di.isRoaming());
        } catch (Exception ex) {
        }
        return appObj;
    }

    static JSONObject buildAppPayloadWithKeys(String reqCaps) {
        JSONObject appObj = new JSONObject();
        DeviceInfo di = SDKController.getInstance().getDeviceInfo();

        try {
            appObj.put("sdk", SDKController.getInstance().getSdkName());
            appObj.put("sdk_v", SDKController.getInstance().getSdkVersion());
            appObj.put("sdk_b", SDKController.getInstance().getSdkBuild());
            appObj.put("caps", reqCaps);
            appObj.put("app", AppUtils.decodeParts(appIdParts));
            appObj.put("app_v", di.getAppVersion());
            appObj.put("ch", CHANNEL);
            appObj.put("key", AppUtils.decodeParts(appKeyParts));
            // The test-mode input has no "@" or "/": the decoded secret is followed directly by
            // "androidSDK#" and the app version.
            appObj.put("secret", AppUtils.hashSecret(AppUtils.decodeParts(appSecretParts) + CHANNEL + "#" + di.getAppVersion()));
            appObj.put("imsi", di.getImsi());
            appObj.put("imei", di.getImei());
            appObj.put("adid", di.getAdvertisingId());
            appObj.put("ua", di.getUserAgent());
            appObj.put("os", "android");
            appObj.put("os_v", di.getOsVersion());
            appObj.put("wmac", di.getWifiMac());
            appObj.put("sn", di.getSerialNumber());
            appObj.put("sa", true);
            appObj.put("sw", di.getScreenWidth());
            appObj.put("sh", di.getScreenHeight());
            appObj.put("sd", di.getScreenDensity());
            appObj.put("loc", di.getLocation());
            appObj.put("net", di.getNetworkType());
            appObj.put("roaming", di.isRoaming());
        } catch (Exception ex) {
        }
        return appObj;
    }

    /**
     * Wraps the given array as {"apps":[{"ac":ac,"apps":appObjs}]}, a single group.
     */
    static JSONObject buildAppsPayload(String ac, JSONArray appObjs) {
        JSONObject reqObj = new JSONObject();
        try {
            JSONArray appGroup = new JSONArray();
            JSONObject groupObj = new JSONObject();
            groupObj.put("ac", ac);
            groupObj.put("apps", appObjs);
            appGroup.put(groupObj);
            reqObj.put("apps", appGroup);
        } catch (Exception ex) {
        }
        return reqObj;
    }

    /**
     * Returns {"events":[{...}]} with one record, e.g. EVENT_CLICK gives "event":2; a null
     * eventType throws inside the try and leaves an empty object, and null ids drop their keys.
     */
    static JSONObject buildEventPayload(String plm, String ctvId, String grpId, String cmpId, EventType eventType) {
        JSONObject event = new JSONObject();
        try {
            JSONArray events = new JSONArray();
            JSONObject eventObj = new JSONObject();
            eventObj.put("event", eventType.value);
            eventObj.put("plm", plm);
            eventObj.put("ctv_id", ctvId);
            eventObj.put("cmp_id", cmpId);
            eventObj.put("grp_id", grpId);
            events.put(eventObj);
            event.put("events", events);
        } catch (Exception ex) {
        }
        return event;
    }

}
