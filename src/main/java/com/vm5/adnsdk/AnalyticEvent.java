/*
 * Turns an ad and an event name into a JSONObject for analytics: adEvent writes the name, a
 * millisecond timestamp and, when the ad is present, its placement, creative, campaign and group
 * ids. The other builders start from adEvent and add one field through PayloadBuilder.put, so
 * every ad event has the same layout.
 */
package com.vm5.adnsdk;

import org.json.JSONObject;

/**
 * Builds the analytics events about showing an ad: registering its view and its impression.
 */
class AnalyticEvent {

    enum EventName {
        IMPRESSION, REGISTER_SUCCESS, REGISTER_FAIL
    }

    static JSONObject adStateEvent(AdObject ad, EventName name) {
        return adEvent(ad, name.name());
    }

    static JSONObject adStateEventWithReason(AdObject ad, EventName name, String reason) {
        return PayloadBuilder.put(adStateEvent(ad, name), "reason", reason);
    }

    static JSONObject adTrackEvent(AdObject ad, EventName name) {
        // Adds "track": true to the same fields a state event has.
        return PayloadBuilder.put(adStateEvent(ad, name), "track", true);
    }

    /** An ad's event; a null ad gives the event without ad fields. */
    static JSONObject adEvent(AdObject ad, String name) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            event.put("ts", System.currentTimeMillis());
            if (ad != null) {
                event.put("plm", ad.getPlaceName());
                event.put("ctv_id", ad.getCreativeId());
                event.put("cmp_id", ad.getCampaignId());
                event.put("grp_id", ad.getGroupId());
                if (ad.getSession() != null) {
                    // The "load" step id, "load-" plus the session's UUID, is the same sid that
                    // PayloadBuilder's session events carry.
                    event.put("sid", ad.getSession().getSessionId("load"));
                }
            }
        } catch (Exception e) {
        }
        return event;
    }
}
