/*
 * Decides when an observed ad counts as seen and then fires its impression tracker URLs. observe
 * registers an ad with its view and optional video player and starts a single-thread task that
 * polls every 500 ms after a 500 ms delay. Each pass checks visibility against the ad's
 * ImpressionCondition, marks the ad impressed once the required duration has passed, and sends
 * each tracker with a limited number of tries. The map of observed ads is shared between caller
 * threads and the polling thread, and polling stops when the map is empty.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;

class ImpressionManager {

    private static final String TAG = "ImpressionManager";
    /**
     * volatile is needed by the double-checked locking in getInstance, so no thread sees a
     * half-built instance.
     */
    private static volatile ImpressionManager instance;

    /**
     * IDLE waits to be sent or resent, TRACKING has a send under way, and DONE means the send
     * succeeded or ran out of tries.
     */
    enum TrackingStatus {
        IDLE,
        TRACKING,
        DONE
    }

    private static final long TRACKING_INTERVAL_MS = 500;  //millisecond
    private static final long INITIAL_DELAY_MS = 500;
    private static final int MAX_RETRIES = 3;

    private Context context = null;
    /**
     * A single thread, so polling passes never overlap.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> trackingFuture = null;
    /**
     * Keyed by ad; the concurrent map lets the polling thread iterate and remove entries while
     * other threads add and remove them.
     */
    private ConcurrentHashMap<AdObject, ObservedAd> observedAds = new ConcurrentHashMap<>();
    /**
     * Volatile so the polling thread sees pause and resume from other threads; only the auto-play
     * branch of checkImpression reads it.
     */
    private volatile boolean paused;
    private Runnable trackerTask = null;

    /**
     * Send status and number of send attempts for one tracker of one ad.
     */
    class TrackerState {
        private TrackingStatus status;
        private int count;

        public TrackerState(TrackingStatus status, int count) {
            this.status = status;
            this.count = count;
        }

        public TrackingStatus getStatus() {
            return this.status;
        }

        public void setStatus(TrackingStatus status) {
            this.status = status;
        }

        public int getCount() {
            return this.count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Holds all that one pass needs for an observed ad: its view, optional video player,
     * impression condition and one TrackerState per impression tracker.
     */
    class ObservedAd {

        private View view;
        private AdObject ad;
        private VideoPlayer player;
        private ImpressionCondition condition;
        private int trackCount;
        protected HashMap<Tracker, TrackerState> trackerStates = new HashMap<>();

        ObservedAd(View view, AdObject ad, VideoPlayer player) {
            this.view = view;
            this.ad = ad;
            this.player = player;
            this.condition = ad.getImpressionCondition();
            for (Tracker tracker : ad.getImpressionTrackers()) {
                // Starting the count at 0 lets the check in fireTrackers pass for the first send
                // and MAX_RETRIES more; after the last failure the next pass marks it DONE.
                TrackerState state = new TrackerState(TrackingStatus.IDLE, 0);
                trackerStates.put(tracker, state);
            }
        }

        public View getView() {
            return view;
        }

        public AdObject getAd() {
            return ad;
        }

        public VideoPlayer getPlayer() {
            return player;
        }

        public ImpressionCondition getCondition() {
            return condition;
        }

        protected boolean allTrackersDone() {
            // An ad with no trackers counts as done, so run never calls fireTrackers for such an
            // ad while it has a player.
            if (!trackerStates.isEmpty()) {
                Iterator<Map.Entry<Tracker, TrackerState>> it = trackerStates.entrySet().iterator();
                while (it.hasNext()) {
                    TrackerState state = it.next().getValue();
                    if (state.getStatus().equals(TrackingStatus.DONE)) {
                        continue;
                    } else {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }

        /**
         * False for an empty map; true while any send is still waiting for its reply.
         */
        protected boolean anyTracking() {
            if (!trackerStates.isEmpty()) {
                Iterator<Map.Entry<Tracker, TrackerState>> it = trackerStates.entrySet().iterator();
                while (it.hasNext()) {
                    TrackerState state = it.next().getValue();
                    if (state.getStatus().equals(TrackingStatus.TRACKING)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        /**
         * Sends every IDLE tracker that still has tries left and marks the rest DONE; TRACKING and
         * DONE trackers are skipped, so a tracker already in flight is not sent twice.
         */
        protected void fireTrackers() {
            for (Map.Entry<Tracker, TrackerState> entry : trackerStates.entrySet()) {
                final Tracker tracker = entry.getKey();
                final TrackerState state = entry.getValue();
                if (state.getStatus().equals(TrackingStatus.IDLE)) {
                    if (state.getCount() <= MAX_RETRIES) {
                        // Only these two overrides change the state: a reply parsed as a JSON
                        // object marks the tracker DONE, and a failure routed to this overload
                        // sets it back to IDLE so a later pass resends it.
                        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                state.setStatus(TrackingStatus.DONE);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                state.setStatus(TrackingStatus.IDLE);
                            }
                        };
                        // Set before sending so that anyTracking keeps run from calling
                        // fireTrackers again while this request is out.
                        state.setStatus(TrackingStatus.TRACKING);
                        state.setCount(state.getCount() + 1);
                        // The type is matched exactly, so "GET" or any other value sends nothing.
                        if (tracker.getType().equals("get")) {
                            //fires an impression tracker
                            HttpTracker.sendGet(tracker.getUrl(), handler);
                        } else if (tracker.getType().equals("post")) {
                            HttpTracker.sendPost(tracker.getUrl(), handler);
                        }
                    } else {
                        // Reached on the pass after the fourth failed send, when the count is 4.
                        state.setStatus(TrackingStatus.DONE);
                    }
                }
            }
        }
    }

    ImpressionManager() {
        this.context = null;
    }

    public static ImpressionManager getInstance() {
        if (instance == null) {
            synchronized (ImpressionManager.class) {
                if (instance == null) {
                    instance = new ImpressionManager();
                }
            }
        }
        return instance;
    }

    /**
     * After shutdown the executor accepts no new schedule, so a later startTracking on this same
     * instance fails into its error log; observed ads stay in the map.
     */
    public void release() {
        if (trackingFuture != null) {
            trackingFuture.cancel(true);
        }
        executor.shutdown();
        this.context = null;
    }

    public synchronized void startTracking() {
        // A cancelled or finished future reports isDone, so observing an ad after polling stopped
        // schedules it again, while a live schedule is left as is.
        if (trackingFuture == null || trackingFuture.isDone()) {
            try {
                trackingFuture = executor.scheduleWithFixedDelay(new ImpressionTrackerTask(),
                        INITIAL_DELAY_MS, TRACKING_INTERVAL_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.error(TAG, "Activate tracker failed.");
            }
        }
    }

    public void stopTracking() {
        if (trackingFuture != null) {
            Logger.info(TAG, "Stop impression tracker.");
            // cancel(true) also interrupts the polling thread if a pass is running; no later pass
            // runs.
            trackingFuture.cancel(true);
        }
    }

    public void unobserve(AdObject ad) {
        if (ad != null) {
            Logger.info(TAG, "Remove observe object! (" + ad + ")");
            observedAds.remove(ad);
        }
    }

    public void clearObserved() {
        Logger.info(TAG, "Clear observe object!");
        observedAds.clear();
    }

    public void observe(AdObject ad, ViewGroup view, VideoPlayer player) {
        if (view == null || ad == null) {
            AnalyticClient.submitEvent(AnalyticEvent.adStateEventWithReason(ad, AnalyticEvent.EventName.REGISTER_FAIL, "AD is invalid."));
            return;
        }
        Logger.info(TAG, "Add observe object to ImpressionManager! (" + ad + ")");
        AnalyticClient.submitEvent(AnalyticEvent.adStateEvent(ad, AnalyticEvent.EventName.REGISTER_SUCCESS));
        // Observing the same ad again replaces its entry with fresh tracker states and counts.
        observedAds.put(ad, new ObservedAd(view, ad, player));
        startTracking();
    }

    public void pause() {
        // Affects only auto-play ads with a player: while paused, checkImpression neither records
        // the impression time nor reports playback for them.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    class ImpressionTrackerTask implements Runnable {

        /**
         * Returns true once the ad is impressed, which is when run may fire its trackers; on the
         * first qualifying pass it also marks the ad impressed and reports the impression event
         * just once.
         */
        boolean checkImpression(ObservedAd entry) {
            // Read before this pass updates it; -1 means no time recorded, so the pass that sees
            // -1 can never count as an impression.
            long lastImpressionTime = entry.getCondition().getFirstImpressionTime();
            long currentImpressionTime = SystemClock.uptimeMillis();
            AdObject ad = entry.getAd();
            boolean impression = false;
            if (entry.getCondition().getMode() == ImpressionCondition.ImpressionMode.AUTO_PLAY) {
                if (isVisibleEnough(entry.getView(), entry.getCondition().getVisibilityPercent())) {
                    // In auto-play mode the time is recorded here only for an ad with a player,
                    // and only while not paused.
                    if (entry.getPlayer() != null && !paused) {
                        entry.getCondition().setFirstImpressionTime(currentImpressionTime);
                        entry.getPlayer().reportPlayback(ad.isLooping());
                    }

                    // A stored time of 10000 ms and a required duration of 1000 ms count as met
                    // from a pass at 11000 ms on; abs keeps the gap positive.
                    if (lastImpressionTime != -1
                            && StrictMath.abs(currentImpressionTime - lastImpressionTime) >= entry.getCondition().getImpressionDurationMs()) {
                        if (!ad.isImpressed()) {
                            ad.impressed();
                            CentralManager.getInstance().trackEvent(ad, RequestPayloads.EventType.EVENT_IMPRESSION);
                            AnalyticClient.submitEvent(AnalyticEvent.adTrackEvent(ad, AnalyticEvent.EventName.IMPRESSION));
                        }
                        //end auto check and fires trackers
                        impression = true;
                    }
                } else {
                    // Falling below the visibility threshold asks the player to stop.
                    if (entry.getPlayer() != null) {
                        entry.getPlayer().scheduleStop();
                    }
                }

                // Checked outside the visibility test, so an impressed auto-play ad keeps
                // returning true even when off screen.
                if (ad.isImpressed()) {
                    //fires trackers
                    impression = true;
                }
            } else {
                // Other modes: once impressed, true with no further visibility check; until then
                // each visible pass records the time and the same duration test applies, with no
                // player calls.
                if (ad.isImpressed()) {
                    //fires trackers
                    impression = true;
                } else {
                    if (isVisibleEnough(entry.getView(), entry.getCondition().getVisibilityPercent())) {
                        entry.getCondition().setFirstImpressionTime(currentImpressionTime);
                        if (lastImpressionTime != -1
                                && StrictMath.abs(currentImpressionTime - lastImpressionTime) >= entry.getCondition().getImpressionDurationMs()) {
                            if (!ad.isImpressed()) {
                                ad.impressed();
                                CentralManager.getInstance().trackEvent(ad, RequestPayloads.EventType.EVENT_IMPRESSION);
                                AnalyticClient.submitEvent(AnalyticEvent.adTrackEvent(ad, AnalyticEvent.EventName.IMPRESSION));
                            }
                            //end auto check and fires trackers
                            impression = true;
                        }
                    }
                }
            }
            return impression;
        }

        /**
         * Compares the share of the view's area that is on screen, in whole percent, with the
         * threshold.
         */
        boolean isVisibleEnough(View view, double percent) {
            boolean visible = false;
            if (view != null && (view.isShown())
                    && (view.getVisibility() == View.VISIBLE)) {
                Rect rect = new Rect();
                // Fills rect with the on-screen part of the view in the root view's coordinates.
                view.getGlobalVisibleRect(rect);
                int visiblePixels = rect.width() * rect.height();
                int viewPixels = view.getWidth() * view.getHeight();
                // Integer division truncates: a 200x100 view with 200x60 on screen gives 12000 *
                // 100 / 20000 = 60; a zero-size view gives 0 and passes only a threshold of 0 or
                // below.
                long viewPercent = viewPixels > 0 ? visiblePixels * 100 / viewPixels : 0;
                if (viewPercent >= percent) {
                    visible = true;
                }
            }
            return visible;
        }

        @Override
        public void run() {
            // An exception escaping run would make the scheduler cancel every later pass, so it is
            // caught and logged at the end.
            try {
                // An empty map cancels the schedule; the loop below then finds nothing. The check
                // and the cancel hold the lock of startTracking, so an ad observed meanwhile
                // schedules polling again.
                synchronized (ImpressionManager.this) {
                    if (observedAds.isEmpty()) {
                        stopTracking();
                    }
                }

                // The iterator of a ConcurrentHashMap never throws
                // ConcurrentModificationException, and it.remove deletes the entry from the map
                // itself.
                Iterator<Map.Entry<AdObject, ObservedAd>> it = observedAds.entrySet().iterator();
                while (it.hasNext()) {
                    // The per-entry catch keeps one failing ad from ending the rest of the pass.
                    try {
                        Map.Entry<AdObject, ObservedAd> pair = it.next();
                        ObservedAd entry = pair.getValue();
                        // Without a player the ad leaves the map right after its first round of
                        // sends, so later passes do not retry its trackers.
                        if (entry.getPlayer() == null) {
                            if (checkImpression(entry) && !entry.anyTracking()) {
                                entry.fireTrackers();
                                it.remove();
                            }
                        } else {
                            // With a player the entry stays so visibility keeps driving playback,
                            // and trackers are resent on later passes until all are DONE.
                            if (checkImpression(entry) && !entry.anyTracking() && !entry.allTrackersDone()) {
                                entry.fireTrackers();
                            }
                        }

                    } catch (Exception ex) {
                        StringWriter sw = new StringWriter();
                        ex.printStackTrace(new PrintWriter(sw));
                        Logger.error(TAG, "ImpressionTracker: error = " + sw.toString());
                    }
                }
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                Logger.error(TAG, "ImpressionTracker: error = " + sw.toString());
            }
        }
    }
}
