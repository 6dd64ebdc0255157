/*
 * Builds the load-flow analytics events as JSONObjects. Session events carry the event name, the
 * session's ad type name ("t"), its load-step id ("sid") and a timestamp, while ad events reuse
 * AnalyticEvent.adEvent. The variants add one field (count, reason or time) through put, which
 * every builder here and in AnalyticEvent shares.
 */
package com.vm5.adnsdk;

import org.json.JSONObject;

/**
 * Builds the analytics events about loading: per session (a load request) and per ad.
 */
class PayloadBuilder {

    enum EventName {
        LOAD, LOAD_IN_CACHE, LOAD_AD, LOAD_AD_SUCCESS, LOAD_AD_FAIL, LOAD_RES, LOAD_RES_SUCCESS, LOAD_RES_FAIL, WATCH
    }

    static JSONObject sessionStateEvent(Session session, EventName name) {
        // A null session throws inside the try, so the event keeps only its "event" field.
        JSONObject event = new JSONObject();
        try {
            event.put("event", name.name());
            event.put("t", session.getAdTypeName());
            event.put("sid", session.getSessionId("load"));
            event.put("ts", System.currentTimeMillis());
        } catch (Exception e) {
        }
        return event;
    }

    static JSONObject sessionStateEventWithCount(Session session, EventName name, int count) {
        return put(sessionStateEvent(session, name), "cnt", count);
    }

    static JSONObject sessionStateEventWithReason(Session session, EventName name, String reason) {
        return put(sessionStateEvent(session, name), "reason", reason);
    }

    static JSONObject adStateEvent(AdObject ad, EventName name) {
        return AnalyticEvent.adEvent(ad, name.name());
    }

    static JSONObject adStateEventWithReason(AdObject ad, EventName name, String reason) {
        return put(adStateEvent(ad, name), "reason", reason);
    }

    static JSONObject adTrackEventWithTime(AdObject ad, EventName name, int timeMs) {
        return put(adStateEvent(ad, name), "time", timeMs);
    }

    static JSONObject put(JSONObject event, String key, Object value) {
        try {
            // Returns the same object so calls can chain; a failing put, such as one with a null
            // key, is swallowed and leaves the event as it was.
            event.put(key, value);
        } catch (Exception e) {
        }
        return event;
    }
}
