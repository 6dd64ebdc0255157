/*
 * Holds constants shared across the SDK: handler message codes, close-reason codes, view tags,
 * error texts, layout ids, audio defaults, timeouts, state codes and ARGB colors. Every field is
 * public static final. Most are compile-time constants, but the colors are computed by Color.argb
 * when the class is initialized.
 */
package com.vm5.adplay;

import android.graphics.Color;

public final class Constants {
    public static final String ADPLAY_SDK_VERSION = "SDK_AD_NW_android_2.1";
    public static final String ADPLAY_SDK_MATERIAL_VERSION = "SDK_AD_NW_android_2.0";

    /**
     * Primitive and String compile-time constants are inlined into the classes that read them, so
     * a changed value only takes effect once those classes are recompiled.
     */
    public static final boolean ENABLE_HTTPS = true;

    public static final boolean GAMEWALL_MODE = false;

    /**
     * Codes from 100 to 107 sit apart from the 200 series below, so one Handler can tell the two
     * groups apart; ResourceLoader sends MSG_RESOURCE_LOADED or MSG_RESOURCE_LOADED_FAILED with
     * the resource id in arg1 and the ad id as obj.
     */
    public static final int MSG_COMMON_RESOURCE_LOADED = 100;
    public static final int MSG_RESOURCE_LOADED = 101;
    public static final int MSG_RESOURCE_LOADED_FAILED = 102;
    public static final int MSG_SCHEDULE_NEXT_DOWNLOAD = 103;

    public static final int MSG_RELEASE_INIT_ANALYTICS = 104;
    public static final int MSG_RELEASE_ANALYTICS = 105;

    public static final int MSG_AD_LIST_COMPLETED = 106;
    public static final int MSG_AD_LIST_UPDATED = 107;

    public static final int MSG_COMMON_RESOURCE_READY = 200;
    public static final int MSG_AD_RESOURCE_READY = 201;
    public static final int MSG_COMMON_RESOURCE_ERROR = 202;
    public static final int MSG_AD_RESOURCE_ERROR = 203;

    public static final String TAG_SESSIONID = "sid";
    public static final String ERR_NULL_RESPONSE = "null-response";
    public static final String ERR_INVALID_RESPONSE = "invalid-response";

    /**
     * Close-reason codes run from 0 (unknown) to 4 and are declared out of numeric order, so code
     * that switches on them must list each value.
     */
    public static final int CLOSE_TYPE_BACKKEY = 2;
    public static final int CLOSE_TYPE_BUTTON = 1;

    public static final int CLOSE_TYPE_TOSTORE = 3;
    public static final int CLOSE_TYPE_TRIAL_END = 4;
    public static final int CLOSE_TYPE_UNKNOWN = 0;

    // layout tags
    public static final String TAG_INTRO_VIEW = "intro_view";
    public static final String TAG_INTRO_BADNET_VIEW = "intro_badnet_view";
    public static final String TAG_GAME_VIEW = "game_view";
    public static final String TAG_FINISH_VIEW = "endcard";
    public static final String TAG_FINISHED_GAME_VIEW = "finished_game_view";

    public static final String TAG_BADNET_VIEW = "badnet_view";
    public static final String TAG_POORNET_VIEW = "poornet";

    public static final String TAG_CLOSE_BTN = "close_btn";
    public static final String TAG_PLAY_BTN = "play_btn";
    public static final String TAG_GOOGLEPLAY_BTN = "googleplay_btn";
    public static final String TAG_STORE_BTN = "store_btn";

    public static final String ERR_INVALID_SIGN = "Sig-v1 auth failed: invalid signature. refuse to generate trial";
    public static final String ERR_INVALID_UID = "Sig-v1 auth failed: invalid user id. refuse to generate trial";


    /**
     * These numeric ids are distinct from one another (1000, 1001 and 1002).
     */
    public static final int FINISH_LAYOUT_ID = 1001;
    public static final int OOPS_LAYOUT_ID = 1000;

    public static final int POOR_NETWORK_LAYOUT_ID = 1002;

    public static final String ERR_NO_VM = "fail to request vm";
    public static final String ERR_NO_AD = "you do not have this ad";
    public static final String ERR_AD_EXPIRED = "this ad is expired";

    /**
     * 11025 is exactly a quarter of 44100.
     */
    public static final int AUDIO_SAMPLE_RATE_44100 = 44100;
    public static final int DEFAULT_AUDIO_SAMPLE_RATE = 11025;
    public static final int DEFAULT_AUDIO_CHANNEL = 1;

    /**
     * 3 * 1000 gives 3000 ms, which is 3 seconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 3 * 1000;

    /**
     * The state codes rise from 0 to 3 in declaration order.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_SHOW = 3;

    /**
     * 360 by 640 has a 9:16 width-to-height ratio.
     */
    public static final int DEFAULT_VM_WIDTH = 360;
    public static final int DEFAULT_VM_HEIGHT = 640;

    /**
     * Both values are counts of seconds.
     */
    public static final int INTRO_AUTO_TO_STORE_SEC = 30;
    public static final int END_AUTO_TO_STORE_SEC = 6;

    public static final int POORNET_CNT = 6;

    // Color Scheme
    public static final int COLOR_WARNING_RED = Color.argb(216, 0xd7, 0x00, 0x19);
    /**
     * Color.argb takes alpha first. An alpha of 204 out of 255 makes this white 80% opaque, and
     * the warning red above, at 216, is about 85% opaque.
     */
    public static final int COLOR_BG_WHITE = Color.argb(204, 255, 255, 255);
    public static final int COLOR_TEXT_BLACK = Color.argb(255, 0x4a, 0x4a, 0x4a);
    public static final int COLOR_BG_GRAY = Color.argb(255, 0x14, 0x14, 0x14);

    /**
     * An alpha of 130 gives about 51% opacity and 153 gives 60%, so both overlays let the content
     * behind them show through.
     */
    public static final int COLOR_TRANS_GRAY = Color.argb(130, 0x4a, 0x4a, 0x4a);
    public static final int COLOR_TRANS_BLACK = Color.argb(153, 0x00, 0x00, 0x00);
}
