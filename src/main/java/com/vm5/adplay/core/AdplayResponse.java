/*
 * Parses the trial JSON once, in the constructor, into read-only fields, and callers check isValid
 * before they use the streams. Missing strings become null and missing numbers fall back to
 * defaults, so a missing field never throws.
 */
package com.vm5.adplay.core;

import android.content.res.Configuration;

import com.vm5.adplay.Constants;

import org.json.JSONObject;

/**
 * The answer of POST /v3/trial: the trial's remote machine (its three stream URLs and screen
 * size), its time limit in seconds, orientation (2 landscape, else portrait) and the ad's texts.
 */
public class AdplayResponse {
    private String lang;
    private String apkId;
    private String campaignId;
    private String title;
    private int timeLimit;
    private int orientation;
    private String videoStream;
    private String audioStream;
    private String ctrlStream;
    private int vmWidth;
    private int vmHeight;

    public AdplayResponse(JSONObject json) {
        lang = json.optString("lang", null);
        apkId = json.optString("apk_id", null);
        campaignId = json.optString("campaign_id", null);
        title = json.optString("title", null);
        // optInt also accepts numeric strings, so "30" gives 30; a missing or unparsable limit
        // gives 0, which isValid rejects.
        timeLimit = json.optInt("time_limit", 0);
        // A missing orientation counts as portrait.
        orientation = json.optInt("orientation", Configuration.ORIENTATION_PORTRAIT);
        videoStream = json.optString("video_stream", null);
        audioStream = json.optString("audio_stream", null);
        ctrlStream = json.optString("ctrl_stream", null);
        // The remote screen size falls back to the Constants defaults when the answer gives none.
        vmWidth = json.optInt("vm_width", Constants.DEFAULT_VM_WIDTH);
        vmHeight = json.optInt("vm_height", Constants.DEFAULT_VM_HEIGHT);
    }

    /**
     * A trial needs its three streams and a positive time limit.
     */
    public boolean isValid() {
        // All three streams with a time limit of 0 make the answer invalid, and so does a missing
        // ctrl_stream with a limit of 60.
        return videoStream != null && audioStream != null && ctrlStream != null && timeLimit > 0;
    }

    public String getLang() {
        return lang;
    }

    public String getApkId() {
        return apkId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getTitle() {
        return title;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getVideoStream() {
        return videoStream;
    }

    public String getAudioStream() {
        return audioStream;
    }

    public String getCtrlStream() {
        return ctrlStream;
    }

    public int getVmWidth() {
        return vmWidth;
    }

    public int getVmHeight() {
        return vmHeight;
    }
}
