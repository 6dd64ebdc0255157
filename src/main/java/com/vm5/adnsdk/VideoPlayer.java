/*
 * Shows one video ad in a RelativeLayout made of an AdVideoView, a cover ImageView drawn above it,
 * and a top-left control container holding a voice icon. loadAd reads the cached cover file and
 * passes it to setAd, which makes this player the video view's playback listener and attaches the
 * tap toggles; updateLayout adds each child once. The playing flag holds the intended state: taps,
 * play and pause change it, and syncVideoView hands it to the video view. Video callbacks swap
 * cover and video visibility and forward to PlaybackListener. reportPlayback, posted to the main
 * looper, and onFinished send WATCH, view and progress tracking events, with the view and progress
 * events sent once per AdObject. reset clears this state for another ad, and release also frees
 * the video view.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.resources.reflection.ResFinder;
import com.vm5.adnsdk.PayloadBuilder.EventName;
import com.vm5.adnsdk.RequestPayloads.EventType;

import java.io.File;

/**
 * 视频在广告点位上的执行器
 *
 */
class VideoPlayer extends RelativeLayout implements AdVideoView.PlaybackListener {
    private static final String TAG = "VideoPlayer";
    /** Callback while video is attached. */
    interface PlaybackListener {
        void onMuted(VideoPlayer sender);

        void onPaused(VideoPlayer sender, AdObject ad);

        void onUnmuted(VideoPlayer sender);

        void onCompleted(VideoPlayer sender, AdObject ad);

        void onStarted(VideoPlayer sender, AdObject ad);
    }

    /**
     * Compared with the video's current position in reportPlayback and onFinished. The view event
     * fires only once the position exceeds it, so 3001 ms counts but 3000 does not.
     */
    private static final int VIEWED_THRESHOLD_MS = 3000;

    private Resource resource;

    private AdObject adObject;

    /**
     * The intended play state, which can differ from what the view reports. Taps, play and pause
     * change it, syncVideoView passes it to the video view, and reset sets it back to true.
     */
    protected boolean playing;

    // A flag which is true if the overlay should be hidden.
    private boolean overlayHidden;

    // Controls for hiding.
    protected RelativeLayout controlsContainer;
    protected ImageView voiceIcon;

    // A view for player.
    protected AdVideoView videoView;

    protected ImageView coverImage;

    // A color which views and background uses.
    private int backgroundColor = Color.BLACK;

    // A drawable using as default background.
    private Drawable originalBackground;

    protected PlaybackListener listener;

    /**
     * Bound to the main looper, so posted playback reports and stops run on the UI thread
     * whichever thread calls reportPlayback or scheduleStop.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable resumeRunnable;
    private Runnable progressRunnable;
    private Runnable stopRunnable;
    /**
     * Stays false until the first window visibility callback reports VISIBLE, and reportPlayback
     * does nothing while it is false.
     */
    private boolean windowVisible;


    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetState();
    }

    /**
     * Only this constructor loads an ad. The AttributeSet constructors leave the player empty
     * until setAd or loadAd is called.
     */
    public VideoPlayer(Context context, Resource res, AdObject adObject) {
        super(context);
        resetState();

        loadAd(res, adObject);
    }

    /**
     * The player resizes itself only for an ad with a nonzero video ratio. Height becomes width
     * divided by that ratio, so a ratio of 1.5 and a width of 300 give a height of 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 如果没有获取到广告对象，那么也不应该进行宽高比例的调整
        if (adObject != null && adObject.getVideoRatio() != 0) {
            // 按照广告原始宽高来设置控件的大小
            float ratio = 1.0f / adObject.getVideoRatio();

            int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            switch (wSpecMode) {
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.AT_MOST:
                    // Under an AT_MOST spec the width is capped by the previous measured width, or
                    // by the video's own width before anything has been measured.
                    if (w != 0) {
                        width = Math.min(width, w);
                    } else {
                        width = Math.min(width, adObject.getVideoWidth());
                    }
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // UNSPECIFIED takes the previous measured width. That is 0 on a first pass,
                    // which gives a height of 0.
                    width = w;
                    break;
            }
            height = (int) (width * ratio);
            // Layout params are rewritten only when either side differs by 2 px or more, so
            // one-pixel rounding leaves them alone. super.onMeasure still receives the incoming
            // specs, not the new params.
            if (Math.abs(height - h) >= 2 || Math.abs(width - w) >= 2) {
                getLayoutParams().width=width;
                getLayoutParams().height=height;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            Logger.debug(TAG, "onMeasure without ad object");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // ### Attribute getters and setters. ###


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Recorded so that updateLayout can reapply the color once an ad and a resource are set.
        this.backgroundColor = color;
    }

    /**
     * <p>设置图片的拉伸方式</p>
     * @param scaleType 参考 {@link ImageView.ScaleType}
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        if (coverImage!=null) {
            this.coverImage.setScaleType(scaleType);
        }
    }

    // ### Inner methods ###

    private void resetState() {
        // Video is playing by default when embedding is created.
        playing = true;
        overlayHidden = false;
        // playing is set before createViews runs, so the voice icon starts unselected.
        createViews();
    }

    /**
     * Taps toggle between play() and pause() based on the playing flag, not on what the view
     * reports.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                pause();
            } else {
                play();
            }
        }
    };

    /**
     * The same toggle as the video view's click listener, attached to the cover image so taps work
     * while the cover lies over the video.
     */
    private OnClickListener overlayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                pause();
            } else {
                play();
            }
        }
    };

    /**
     * <p>设置广告的素材和对应的广告对象</p>
     * @param data 广告素材的数据
     * @param adObject 与素材对应的广告对象
     * @param cover 封面图片，将直接设置到封面图片控件上
     */
    public void setAd(Resource data, AdObject adObject, Bitmap cover) {
        this.adObject = adObject;
        this.resource = data;

        if (this.resource != null) {
            // The cover bitmap is applied only when the resource has a cover path and a decoded
            // bitmap was passed. A null resource leaves the listeners unwired, but updateLayout
            // still runs.
            if (!this.resource.getCoverCachePath().isEmpty()
                    && cover != null && this.coverImage != null) {
                this.coverImage.setImageDrawable(null);
                this.coverImage.setImageBitmap(cover);
            }

            if (this.videoView != null) {
                this.videoView.setPlaybackListener(this);
                this.videoView.setOnClickListener(clickListener);
            }

            if (this.coverImage != null) {
                this.coverImage.setOnClickListener(overlayClickListener);
            }
        }

        updateLayout();
    }

    public void loadAd(Resource data, AdObject adObject) {
        this.adObject = adObject;
        this.resource = data;
        // 只有封面图片路径不为空且文件存在时，才读取图片并设置广告
        if (data != null && !this.resource.getCoverCachePath().isEmpty()) {
            // With an empty path or a missing file, adObject and resource stay assigned, but setAd
            // never runs, so no listeners are wired and no layout update happens. A file that
            // exists but cannot be decoded gives a null bitmap, and setAd then skips the cover.
            if (new File(this.resource.getCoverCachePath()).exists()) {
                // 此时代表读取到了封面图片，而且在文件层面是存在该图片的
            } else {
                return;
            }
        } else {
            return;
        }
        // 取出图片后再回归本逻辑
        setAd(data, adObject, BitmapFactory.decodeFile(resource.getCoverCachePath()));
    }

    // ### Inner methods ###

    private void createViews() {
        // Create cover image
        coverImage = new ImageView(getContext());
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Create control container
        controlsContainer = new RelativeLayout(getContext());
        // Create voice icon.
        voiceIcon = new ImageView(getContext());
        // Create view for player.
        videoView = new AdVideoView(getContext());
        videoView.setId(AppUtils.generateViewId());
        // Captured at creation so that reset can restore the background that setBackgroundColor
        // later replaces.
        originalBackground = getBackground();

        if (voiceIcon != null) {
            voiceIcon.setImageResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "ic_video_voice"));

            if (!playing) {
                voiceIcon.setSelected(true);
            }
        }

        // Taps on the control container use the same playing-flag toggle as the video and the
        // cover.
        if (controlsContainer != null) {
            controlsContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playing) {
                        pause();
                    } else {
                        play();
                    }
                }
            });
        }

        updateLayout();
    }

    /**
     * Detach view from parents.
     * @param view is a view which parent should be detached.
     */
    private void detachFromParent(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * A method which updates layout to apply customizations.
     */
    public void updateLayout() {

        // Set background color and visibility of cover image.
        if (adObject != null && resource != null) {
            setBackgroundColor(backgroundColor);

            // The cover is shown whenever the video is absent, not ready or not playing, so it
            // hides the video until onStarted swaps them.
            if (videoView == null || !videoView.isReady() || !videoView.isPlaying()) {
                if (coverImage != null) {
                    coverImage.setVisibility(VISIBLE);
                }
            }
        }

        // Update proper size and position of embedding.
        if (videoView != null && videoView.getParent() == null) {
            // Children are added only while they have no parent, so repeated calls never add one
            // twice. Before the player has a size, they use MATCH_PARENT instead of a fixed size.
            detachFromParent(videoView);

            if (getWidth() > 0 && getHeight() > 0) {
                LayoutParams params = new LayoutParams(getWidth(), getHeight());
                params.addRule(CENTER_IN_PARENT, TRUE);
                addView(videoView, params);
            } else {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(CENTER_IN_PARENT, TRUE);
                addView(videoView, params);
            }
        }

        if (controlsContainer != null && controlsContainer.getParent() == null) {
            float density = AppUtils.getDensity(getContext());

            // The container is 50 dp square at the top left, with margins of 9 dp and 7 dp, and
            // the icon inside is 22 by 20 dp. All sizes scale by screen density, so a density of 2
            // gives a 100 px container.
            LayoutParams layoutParamsAll = new LayoutParams((int)(50 * density), (int)(50 * density));
            LayoutParams layoutParams = new LayoutParams((int)(22 * density), (int)(20 * density));

            // Arrange controls at top and left
            layoutParamsAll.addRule(ALIGN_PARENT_TOP, TRUE);
            layoutParamsAll.addRule(ALIGN_PARENT_LEFT, TRUE);
            layoutParamsAll.setMargins((int) (9 * density), (int) (7 * density), 0, 0);

            detachFromParent(voiceIcon);
            if (voiceIcon != null) {
                controlsContainer.addView(voiceIcon, layoutParams);
            }
            // Starts hidden. Only onStarted makes it visible, and only while overlayHidden is
            // false.
            controlsContainer.setVisibility(INVISIBLE);

            detachFromParent(controlsContainer);
            addView(controlsContainer, layoutParamsAll);

        }

        // Added last, so the cover draws above the video and the controls.
        if (coverImage != null && coverImage.getParent() == null) {
            detachFromParent(coverImage);

            if (getWidth() > 0 && getHeight() > 0) {
                LayoutParams params = new LayoutParams(getWidth(), getHeight());
                params.addRule(CENTER_IN_PARENT, TRUE);
                addView(coverImage, params);
            } else {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(CENTER_IN_PARENT, TRUE);
                addView(coverImage, params);
            }
        }
    }

    /**
     * A method which hides overlay controls.
     */
    public void hideOverlay() {
        // The flag also keeps the container hidden on later onStarted calls, until reset clears
        // it.
        overlayHidden = true;

        if (controlsContainer != null) {
            controlsContainer.setVisibility(INVISIBLE);
        }
    }

    // ### Data management ###

    /**
     * A method which sets a listener of this object.
     * @param listener will receive some events.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * adObject must be non-null here. The 0% event fires on the first call whatever the progress,
     * and each later mark fires once per AdObject through its flag. A first call with 0.8
     * therefore sends 0, 25, 50 and 75, in that order. The 100% event comes only from onFinished.
     */
    public void trackProgress(float progress) {
        if (!adObject.isView0()) {
            Logger.debug(TAG, "video progression: 0%");
            adObject.setView0();
            CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_TIME_0);

        }
        if (progress >= 0.25 && !adObject.isView25()) {
            Logger.debug(TAG, "video progression: 25%");
            adObject.setView25();
            CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_TIME_25);
        }

        if (progress >= 0.5 && !adObject.isView50()) {
            Logger.debug(TAG, "video progression: 50%");
            adObject.setView50();
            CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_TIME_50);
        }

        if (progress >= 0.75 && !adObject.isView75()) {
            Logger.debug(TAG, "video progression: 75%");
            adObject.setView75();
            CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_TIME_75);
        }
    }

    /**
     * A method which reports playing status to the related Ad.
     */
    public void reportPlayback(final boolean trackStart) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (windowVisible && adObject != null && videoView != null) {
                    // The play state is pushed to the view when the caller asks for it, or until
                    // the 0% mark is recorded. trackProgress below records that mark on the first
                    // visible run, so later calls without trackStart skip the sync.
                    if (trackStart || !adObject.isView0()) {
                        syncVideoView();
                    }

                    // A WATCH event with the current position is sent on every report while the
                    // video plays, until the ad is marked played.
                    if (!adObject.isPlayed() && videoView.isPlaying()) {
                        AnalyticClient.submitEvent(
                            PayloadBuilder.adTrackEventWithTime(
                                adObject, EventName.WATCH, videoView.getCurrentPosition()));
                    }
                    if (videoView.isPlaying() && videoView.getCurrentPosition() > VIEWED_THRESHOLD_MS && !adObject.isViewed()) {
                        adObject.viewed();
                        CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_VIEW);
                    }

                    // Track progress
                    trackProgress(videoView.getProgress());
                }
            }
        });
    }

    private void syncVideoView() {
        if (resource != null) {
            videoView.play(resource, playing);
        }
    }

    // ### Another playback control ###

    public void scheduleStop() {
        // Posts a stop when the video is missing, not ready or playing; a ready, paused video
        // needs none. One runnable is reused. It mutes and pauses without touching playing, so a
        // later sync restores the intended state.
        if (videoView == null || !videoView.isReady() || videoView.isPlaying()) {
            if (stopRunnable == null) {
                stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (adObject != null && videoView != null) {
                            // Just force stop without manipulate state.
                            videoView.pauseAndSetMuted(true);
                        }
                    }
                };
            }

            mainHandler.post(stopRunnable);
        }
    }

    public void play() {
        // The flag is set first, so if the video is not ready the new state is applied at the next
        // syncVideoView.
        playing = true;

        if (videoView != null && videoView.isReady()) {
            // Force pause and resume
            syncVideoView();
            videoView.mute();
        }
    }

    /** Call this will force playing view to be paused. */
    public void pause() {
        playing = false;

        if (videoView != null && videoView.isReady()) {
            // Force pause and resume
            syncVideoView();
            videoView.unmute();
        }
    }

    // ### Listener implementation of player. ###


    @Override
    public void onStarted(AdVideoView sender) {
        // The null checks at the top of each video callback drop events that arrive after reset
        // cleared the ad or release cleared the video view.
        if (adObject == null || videoView == null) {
            // no ad object or video view is null
            return;
        }

        Logger.info(TAG, "video status: " + "onMediaPlayerStart");

        if (videoView != null) {
            videoView.setVisibility(VISIBLE);
        }

        if (coverImage != null) {
            coverImage.setVisibility(INVISIBLE);
        }

        // Show overlay if it is not hidden.
        if (!overlayHidden && controlsContainer != null) {
            controlsContainer.setVisibility(VISIBLE);
        } else if (overlayHidden && controlsContainer != null) {
            controlsContainer.setVisibility(INVISIBLE);
        }

        // Set voice icon
        if (voiceIcon != null) {
            // The icon's selection is the inverse of playing: selected while paused by the user,
            // unselected while playing.
            voiceIcon.setSelected(!playing);
        }

        if (listener != null) {
            listener.onStarted(this, adObject);
        }
    }



    @Override
    public void onPaused(AdVideoView sender) {
        if (adObject == null || videoView == null) {
            // no ad object or video view is null
            return;
        }

        Logger.info(TAG, "video status: " + "onMediaPlayerPause");

        // Reverses onStarted: the cover comes back over the video, and the video and controls are
        // hidden.
        if (coverImage != null) {
            coverImage.setVisibility(VISIBLE);
        }

        if (videoView != null) {
            videoView.setVisibility(INVISIBLE);
        }

        if (controlsContainer != null) {
            controlsContainer.setVisibility(INVISIBLE);
        }

        if (listener != null) {
            listener.onPaused(this, adObject);
        }
    }



    @Override
    public void onFinished(AdVideoView sender, boolean error) {
        if (adObject == null || videoView == null) {
            // no ad object or video view is null
            return;
        }

        Logger.info(TAG, "video status: " + "onMediaPlayerCompletion");

        // A playback error notifies the listener but sends no tracking events.
        if (!error) {
            // The WATCH event is sent before played() is set below, because an ad marked played
            // sends no more WATCH events.
            if (!adObject.isPlayed()) {
                AnalyticClient.submitEvent(
                        PayloadBuilder.adTrackEventWithTime(
                                adObject, EventName.WATCH, videoView.getCurrentPosition()));
            }
            if (videoView.getCurrentPosition() > VIEWED_THRESHOLD_MS && !adObject.isViewed()) {
                adObject.viewed();
                CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_VIEW);
            }

            // Track a complete progress
            trackProgress(1.0f);

            // trackProgress(1.0f) above sends any quarter marks not yet sent, so EVENT_TIME_100
            // comes after them. The played flag makes this event fire once per AdObject.
            if (!adObject.isPlayed()) {
                Logger.debug(TAG, "video progression: 100%");
                adObject.played();
                CentralManager.getInstance().trackEvent(adObject, EventType.EVENT_TIME_100);
            }
        }

        if (listener != null) {
            listener.onCompleted(this, adObject);
        }
    }

    @Override
    public void onMuted(AdVideoView sender) {
        voiceIcon.setSelected(false);

        if (listener != null) {
            listener.onMuted(this);
        }
    }

    @Override
    public void onUnmuted(AdVideoView sender) {
        voiceIcon.setSelected(true);

        if (listener != null) {
            listener.onUnmuted(this);
        }
    }

    // ### Reset and release methods. ###

    private void clearCallbacks() {
        // A null token removes every pending post, including queued playback reports and the stop
        // runnable.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reset all fields and hide all views.
     */
    public void reset() {
        if (coverImage != null) {
            coverImage.setImageDrawable(null);
            coverImage.setVisibility(INVISIBLE);
        }

        if (videoView != null) {
            videoView.setVisibility(INVISIBLE);
            videoView.setOnClickListener(null);
            videoView.setPlaybackListener(null);
            videoView.resetPlayer();
        }

        // The views stay attached, and only their content, listeners and state are cleared. The
        // player can then take another ad through setAd or loadAd.
        setBackground(originalBackground);
        setListener(null);
        clearCallbacks();

        adObject = null;
        resource = null;
        playing = true;
        overlayHidden = false;
    }

    /**
     * Call this method on player would never be used.
     */
    public void release() {
        reset();

        // After release, videoView is null, so setAd, play, updateLayout and the video callbacks
        // skip the video. The cover image and voice icon remain.
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        if (controlsContainer != null) {
            controlsContainer.setOnClickListener(null);
            controlsContainer = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Only VISIBLE enables reportPlayback; INVISIBLE and GONE disable it.
        switch (visibility) {
            case VISIBLE:
                windowVisible = true;
                break;
            case INVISIBLE:
            case GONE:
                windowVisible = false;
                break;
                
        }
    }


}
