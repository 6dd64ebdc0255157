/*
 * Stand-in for the playable-ad player's periodic stream report (latency, frames, bit rates).
 * The stand-in Adplayer streams nothing, so its reports hold zeros.
 */
package com.vm5.adplay.player;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportInfo {
    private long latency;
    private int wps;
    private int fps;
    private long vbs;
    private long abs;

    public ReportInfo(long latency, int wps, int fps, long vbs, long abs) {
        this.latency = latency;
        this.wps = wps;
        this.fps = fps;
        this.vbs = vbs;
        this.abs = abs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latency", latency);
            json.put("wps", wps);
            json.put("fps", fps);
            json.put("vbs", vbs);
            json.put("abs", abs);
        } catch (JSONException e) {
        }
        return json;
    }

    public long getLatency() {
        return latency;
    }

    public int getWps() {
        return wps;
    }

    public int getFps() {
        return fps;
    }

    public long getVbs() {
        return vbs;
    }

    public long getAbs() {
        return abs;
    }
}
