package com.vm5.adplay;

import android.content.Context;

import com.vm5.adplay.core.AdplayCentralController;

public class AdplayManager {
    private static final String LOG_TAG = "AdplayManager";
    /**
     * volatile is needed by the double-checked locking below, so another thread never sees a
     * partly built instance.
     */
    private static volatile AdplayManager instance = null;

    private AdplayCentralController centralController = null;

    protected AdplayManager() {
        centralController = new AdplayCentralController();
    }

    /**
     * The lock is taken only while instance is still null, so later calls read the field without
     * synchronizing.
     */
    public static AdplayManager getInstance() {
        if (instance == null) {
            synchronized (AdplayManager.class) {
                if (instance == null) {
                    instance = new AdplayManager();
                }
            }
        }

        return instance;
    }

    /**
     * Initializes the SDK.
     *
     * @param ctx SDK does not hold this variable. It's ok to pass activity context
     * @param uid
     * @param key
     */
    public void init(Context ctx, String uid, String key) {
        centralController.init(ctx, uid, key);
    }

    /**
     * Requests the given ad.
     *
     * @param ad_id
     * @param adn_token
     */
    public int loadAd(String ad_id, String adn_token) {
        return centralController.loadAd(ad_id, adn_token);
    }

    public int loadAdList() {
        return centralController.loadAdList(true);
    }

    /**
     * Displays the given ad.
     *
     * @param ad_id ad_id
     * @param adn_token
     */
    public int show(String ad_id, String adn_token) {
        return centralController.show(ad_id, adn_token);
    }

    /**
     * Set callback listener.
     *
     * @param l callback listener
     */
    public void setListener(AdplayListener l) {
        centralController.setListener(l);
    }

    public void setDisplayList(String[] ad_list) {
        centralController.setDisplayList(ad_list);
    }

    public void setADNCountDownMs(long ms) {
        centralController.setADNCountDownMs(ms);
    }

    public void setUiFlow(String name) {
        centralController.setUiFlowClassName(name);
    }

    public void setADNTrackingURL(String url) {
        centralController.setADNTrackingURL(url);
    }

    /**
     * Returns the controller only when name equals the controller's class name and caller is an
     * AdplayActivity; otherwise null. A null name throws NullPointerException.
     */
    public Object getObject(String name, Object caller) {
        if (name.equals(AdplayCentralController.class.getName()) && (caller instanceof AdplayActivity)) {
            return centralController;
        }
        return null;
    }

}
