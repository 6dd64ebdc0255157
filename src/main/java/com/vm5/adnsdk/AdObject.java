/*
 * Builds an ad model from a JSON payload and carries it, with its playback and tracking state,
 * across Parcel boundaries. The JSON constructor reads the campaign and group objects and derives
 * a destination URL tagged with a CTA session id. It also wraps the video, image and icon sections
 * as Resource objects, and the presence of a video selects the auto-play impression mode. Views
 * and a video player are built on demand from those resources' cached files. Boolean flags record
 * playback, impression, click and viewing progress, and the Parcel constructor must read fields in
 * the order writeToParcel writes them.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdObject implements Parcelable {
    private static final String LOG_TAG = "AdObject";

    private String placeId = null;
    private String placeName = null;
    private String creativeId = null;
    private String campaignId = null;
    private String groupId = null;

    private String adTitle = null;
    private String adSubTitle = null;
    private String adDescription = null;
    private String adCtaText = null;
    /**
     * Stays -1 when the JSON has no rate value, as adViewtimes does for a missing bw value, so -1
     * marks absence rather than a real score.
     */
    private double adScore = -1;
    private long adViewtimes = -1;

    /**
     * Each resource is null when its JSON section is absent; the getters below then return 0 or
     * null instead of throwing.
     */
    private Resource videoResource = null;
    private Resource imageResource = null;
    private Resource iconResource = null;

    private Trigger adTrigger = null;

    private String destinationUrl = null;
    /**
     * The JSON constructor leaves this list empty; the Parcel constructor refills it.
     */
    private List<Tracker> impressionTrackers = new ArrayList<Tracker>();

    // flags
    private boolean activated = false;

    /**
     * Watch-progress flags; each setter below only ever sets its flag to true.
     */
    private boolean played = false;
    private boolean clicked = false;
    private boolean impressed = false;
    private boolean viewed = false;
    private boolean adPlayFailed = false;
    private boolean ctaFailed = false; // cta error rate

    private boolean view0Reached = false; // 廣告瀏覽0%
    private boolean view25Reached = false; // 廣告瀏覽25%
    private boolean view50Reached = false; // 廣告瀏覽50%
    private boolean view75Reached = false; // 廣告瀏覽75%

    /**
     * Defaults to true and, unlike the watch flags, survives resetWatchFlags.
     */
    private boolean looping = true;

    /**
     * Set by the first getVideoPlayer, getImageView or getIconView call; a later call only logs a
     * warning and still builds a new object.
     */
    private boolean videoAllocated = false;
    private boolean imageAllocated = false;
    private boolean iconAllocated = false;

    private Session session = null;
    /**
     * Null if the JSON constructor returned early, since it is assigned only at the end of that
     * constructor.
     */
    private ImpressionCondition impressionCondition;

    // KEY
    static final String HEIGHT_SHORT_KEY = "h";
    static final String HEIGHT_KEY = "height";

    /**
     * Several keys share the same text ("id", "url") because each is looked up in a different JSON
     * object: the ad itself, its campaign or group object, or a resource object.
     */
    static final String ID_KEY = "id";

    static final String ADPLAY_KEY = "adplay";
    static final String CAMPAIGN_KEY = "cmp";
    static final String PLACEMENT_ID_KEY = "id";
    static final String TRIGGER_TYPE_KEY = "t";
    static final String URL_KEY = "url";

    static final String GROUP_KEY = "grp";
    static final String GROUP_ID_KEY = "id";

    static final String RESOURCE_URL_KEY = "url";

    /**
     * Video sections use the long width and height keys, while image and icon sections use the
     * short "w" and "h" keys.
     */
    static final String WIDTH_KEY = "width";
    static final String WIDTH_SHORT_KEY = "w";
    static final String TIME_KEY = "time";
    static final String CONTROLS_KEY = "cs";
    static final String CONTROLS_FULLSCREEN_KEY = "cfs";
    static final String COVER_IMAGE_KEY = "c_image";

    static final String TITLE_KEY = "title";
    static final String SUBTITLE_KEY = "subtitle";
    static final String BODY_KEY = "body";
    static final String CTA_KEY = "cta";
    static final String BANDWIDTH_KEY = "bw";
    static final String RATE_KEY = "rate";

    static final String ICON_KEY = "icon";
    static final String IMAGE_KEY = "image";
    static final String VIDEO_KEY = "video";
    static final String VIDEO_URL_KEY = "url";

    /**
     * adJSONObject and session must be non-null: the first optJSONObject call and the getSessionId
     * call would otherwise throw NullPointerException.
     */
    public AdObject(String placementId, String placementName, Session session,
                    JSONObject adJSONObject, String resourcesPath) {
        Logger.info(LOG_TAG, "AdObject init(" + this + ")");

        JSONObject cmpJSONObject = adJSONObject.optJSONObject(CAMPAIGN_KEY);
        JSONObject grpJSONObject = adJSONObject.optJSONObject(GROUP_KEY);

        // Without both the campaign and the group object the constructor stops here, leaving null
        // ids, session, trigger and impressionCondition.
        if(cmpJSONObject == null || grpJSONObject == null) {
            return;
        }

        this.placeId = placementId;
        this.placeName = placementName;
        this.session = session;

        // Set TAG
        this.creativeId = adJSONObject.optString(ID_KEY);
        // Missing group and campaign ids become empty strings, as does a missing creative id
        // through optString's own default.
        this.groupId = grpJSONObject.optString(GROUP_ID_KEY, "");
        this.campaignId = cmpJSONObject.optString(PLACEMENT_ID_KEY,"");

        // Set Destination URL
        String campaignUrl = cmpJSONObject.optString(URL_KEY,"");
        // Uri.Builder encodes the session's "cta" id and appends it after any existing query, so a
        // URL ending in ?a=1 ends in ?a=1&next_cta_sid=<id>.
        this.destinationUrl = Uri.parse(campaignUrl).buildUpon()
                .appendQueryParameter("next_cta_sid", session.getSessionId("cta")) // setup next cta sessionid
                .build().toString();

        String triggerType = cmpJSONObject.optString(TRIGGER_TYPE_KEY, "");
        JSONObject adplayJSONObject = adJSONObject.optJSONObject(ADPLAY_KEY);

        // The trigger receives the already tagged URL, so it holds the same next_cta_sid value
        // that getDestinationURL returns.
        this.adTrigger = new Trigger(triggerType, adplayJSONObject, destinationUrl);

        // Set UI data
        this.adTitle = adJSONObject.optString(TITLE_KEY, null);
        this.adSubTitle = adJSONObject.optString(SUBTITLE_KEY, null);
        this.adDescription = adJSONObject.optString(BODY_KEY, null);
        this.adCtaText = adJSONObject.optString(CTA_KEY, null);
        this.adViewtimes = adJSONObject.optLong(BANDWIDTH_KEY, -1);
        this.adScore = adJSONObject.optDouble(RATE_KEY, -1);

        // Set Image data
        JSONObject imageJSONObject = adJSONObject.optJSONObject(IMAGE_KEY);

        if(imageJSONObject != null) {
            String url = imageJSONObject.optString(RESOURCE_URL_KEY, "");
            int width = imageJSONObject.optInt(WIDTH_SHORT_KEY, 0);
            int height = imageJSONObject.optInt(HEIGHT_SHORT_KEY, 0);
            // A missing url or size falls back to an empty string and 0; a zero height makes
            // getImageRatio Infinity or NaN, as with getVideoRatio.
            imageResource = new Resource(url, width, height, true, "", resourcesPath);
        }

        // Set Icon data
        JSONObject iconJSONObject = adJSONObject.optJSONObject(ICON_KEY);

        if(iconJSONObject != null) {
            String url = iconJSONObject.optString(RESOURCE_URL_KEY, "");
            int width = iconJSONObject.optInt(WIDTH_SHORT_KEY, 0);
            int height = iconJSONObject.optInt(HEIGHT_SHORT_KEY, 0);
            iconResource = new Resource(url, width, height, false, "", resourcesPath);
        }

        // Set Video data
        JSONObject videoJSONObject = adJSONObject.optJSONObject(VIDEO_KEY);

        if(videoJSONObject != null){
            String url = videoJSONObject.optString(VIDEO_URL_KEY, "");
            int width = videoJSONObject.optInt(WIDTH_KEY, 0);
            int height = videoJSONObject.optInt(HEIGHT_KEY, 0);
            // The time value is narrowed from double to float; getVideoLength later multiplies it
            // by 1000.
            float time = (float) videoJSONObject.optDouble(TIME_KEY, 0);
            boolean controls = videoJSONObject.optBoolean(CONTROLS_KEY, false);
            boolean controlsFullScreen = videoJSONObject.optBoolean(CONTROLS_FULLSCREEN_KEY, false);
            String coverImage = videoJSONObject.optString(COVER_IMAGE_KEY, "");

            videoResource = new Resource(url, width, height, time, false, controls, controlsFullScreen, coverImage, resourcesPath);
        }

        // The mode depends only on whether a video section exists, so even a video section without
        // a url yields AUTO_PLAY; otherwise the default 1000 ms and 80 rules apply.
        if (videoJSONObject != null) {
            this.impressionCondition = new ImpressionCondition(ImpressionCondition.ImpressionMode.AUTO_PLAY);
        } else {
            this.impressionCondition = new ImpressionCondition();
        }
    }

    /**
     * Clears only the per-viewing flags so the same ad can be counted again on a later viewing;
     * click, activation, failure, looping and allocation state persist.
     */
    public void resetWatchFlags(){
        this.played = false;
        this.impressed = false;
        this.viewed = false;
        this.view0Reached = false;
        this.view25Reached = false;
        this.view50Reached = false;
        this.view75Reached = false;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdSubTitle() {
        return adSubTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getAdCtaText() {
        return adCtaText;
    }

    public Double adAdScore() {
        return adScore;
    }

    public long getAdViewtimes() {
        return adViewtimes;
    }

    public Trigger getAdTrigger() {
        return adTrigger;
    }

    public Session getSession(){
        return session;
    }

    /**
     * Builds a fresh list on each call in the order video, icon, image, skipping absent ones; an
     * ad with no media gives an empty list.
     */
    protected ArrayList<Resource> getResources(){
        ArrayList<Resource> resources = new ArrayList<>();

        if(videoResource != null){
            resources.add(videoResource);
        }

        if(iconResource != null){
            resources.add(iconResource);
        }

        if(imageResource != null){
            resources.add(imageResource);
        }

        return resources;
    }

    protected ImpressionCondition getImpressionCondition(){
        return impressionCondition;
    }

    /**
     * Returns the live list, not a copy, so trackers added by callers are also written by
     * writeToParcel.
     */
    protected List<Tracker> getImpressionTrackers(){
        return impressionTrackers;
    }

    public String getDestinationURL(){
        return destinationUrl;
    }

    // Adplay data
    public int getVideoWidth(){
        return (videoResource != null) ? videoResource.getWidth() : 0;
    }

    public int getVideoHeight(){
        return (videoResource != null) ? videoResource.getHeight() : 0;
    }

    /**
     * Float division: 1280x720 gives about 1.778, and a zero height gives Infinity, or NaN when
     * the width is also 0, rather than an exception.
     */
    protected float getVideoRatio(){
        return (videoResource != null) ?
                (float)videoResource.getWidth() / (float)videoResource.getHeight() : 0.0f;
    }

    /**
     * Multiplies the stored duration by 1000 and truncates, so 15.5 becomes 15500; without a video
     * the result is 0.
     */
    protected int getVideoLength(){
        return (videoResource != null) ? (int)(videoResource.getDuration() * 1000f) : 0;
    }

    /**
     * Returns Resource.getPath(), which is separate from the getCachePath() value that
     * createResourceView reads from.
     */
    public String getVideoUrl(){
        return (videoResource != null) ? videoResource.getPath() : null;
    }

    public Resource getAdVideoResource(){
        return videoResource;
    }

    public Resource getAdImageResource(){
        return imageResource;
    }

    public String getImageUrl(){
        return (imageResource != null) ? imageResource.getPath() : null;
    }

    public Resource getAdIconResource(){
        return iconResource;
    }

    public String getIconUrl(){
        return (iconResource != null) ? iconResource.getPath() : null;
    }

    public int getImageWidth(){
        return (imageResource != null) ? imageResource.getWidth() : 0;
    }

    public int getImageHeight(){
        return (imageResource != null) ? imageResource.getHeight() : 0;
    }

    protected float getImageRatio(){
        return (imageResource != null) ?
                (float)imageResource.getWidth() / (float)imageResource.getHeight() : 0.0f;
    }

    /**
     * Creates and registers a new VideoPlayer with the CentralManager singleton on every call;
     * without a video it returns null and registers nothing, yet still sets the allocated flag.
     */
    public VideoPlayer getVideoPlayer(Context context) {

        if(this.videoAllocated) {
            Logger.warning(LOG_TAG, "There have been allocated VIDEO 2+ times. Check out memory status.");
        }
        this.videoAllocated = true;
        VideoPlayer videoPlayer = null;
        if (videoResource != null) {
            videoPlayer = new VideoPlayer(context, videoResource, this);
            CentralManager.getInstance().bindPlayer(videoPlayer);
        }
        return videoPlayer;
    }

    /**
     * Returns null when there is no image or its cache path has no extension; a second call warns
     * but decodes the file again.
     */
    public View getImageView(Context context, int reqWidth, int reqHeight){

        if(this.imageAllocated) {
            Logger.warning(LOG_TAG, "There have been allocated IMAGE 2+ times. Check out memory status.");
        }
        this.imageAllocated = true;

        View view = null;
        if(imageResource != null){
            view = createResourceView(context, imageResource, reqWidth, reqHeight);
        }

        return view;
    }

    public View getIconView(Context context, int reqWidth, int reqHeight) {

        if(this.iconAllocated) {
            Logger.warning(LOG_TAG, "There have been allocated ICON 2+ times. Check out memory status.");
        }
        this.iconAllocated = true;

        View view = null;
        if(iconResource != null){
            view = createResourceView(context, iconResource, reqWidth, reqHeight);
        }

        return view;
    }

    /**
     * Picks the view type from the cache file's extension; the check is case-sensitive, so only
     * lowercase "gif" gets a GifView and "GIF" takes the bitmap path.
     */
    private View createResourceView(Context context, Resource resource, int reqWidth, int reqHeight) {
        View view = null;

        String fileType = AppUtils.getFileExtension(resource.getCachePath());
        if(TextUtils.isEmpty(fileType)) {
            return view;
        } else if(fileType.equals("gif")) {
            view = new GifView(context);
            ((GifView)view).loadGif(resource.getCachePath());
        } else {
            // decodeBitmapFromFile returns null when reqWidth or reqHeight is 0 and otherwise
            // stretches the bitmap to exactly that size; a null bitmap leaves the view empty.
            Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(resource.getCachePath(), reqWidth, reqHeight);
            RoundedImageView roundedImageView = new RoundedImageView(context);
            roundedImageView.setImageBitmap(bitmap);
            roundedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = roundedImageView;
        }
        return view;
    }

    // flags ----------------------
    public boolean isImpressed() {
        return impressed;
    }

    /**
     * These setters take no argument and cannot clear a flag; impressed, played and viewed are
     * cleared only by resetWatchFlags.
     */
    public void impressed() {
        this.impressed = true;
    }

    public boolean isActivated() {
        return activated;
    }

    public void active() {
        this.activated = true;
    }

    public boolean isAdPlayFailed() {
        return adPlayFailed;
    }

    public void setAdPlayFailed() {
        this.adPlayFailed = true;
    }

    // cta error rate
    public boolean isCTAFailed() {
        return ctaFailed;
    }

    // cta error rate
    public void setCTAFailed() {
        this.ctaFailed = true;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void click() {
        this.clicked = true;
    }

    public boolean isPlayed() {
        return played;
    }

    public void played() {
        this.played = true;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void viewed() {
        this.viewed = true;
    }

    /**
     * Looping is the only flag with a setter that can set it either way.
     */
    public void setLooping(boolean loop){
        this.looping = loop;
    }

    public boolean isLooping(){
        return looping;
    }

    // 廣告瀏覽0%
    public void setView0() {
        this.view0Reached = true;
    }

    public boolean isView0() {
        return view0Reached;
    }

    // 廣告瀏覽25%
    public void setView25() {
        this.view25Reached = true;
    }

    public boolean isView25() {
        return view25Reached;
    }

    // 廣告瀏覽50%
    public void setView50() {
        this.view50Reached = true;
    }

    public boolean isView50() {
        return view50Reached;
    }

    // 廣告瀏覽75%
    public void setView75() {
        this.view75Reached = true;
    }

    public boolean isView75() {
        return view75Reached;
    }

    //---- end -----

    public final static Parcelable.Creator<AdObject> CREATOR = new Parcelable.Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel source) {
            return new AdObject(source);
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };

    /**
     * Any field added to or moved in only one of this constructor and writeToParcel shifts every
     * later read. This path skips JSON parsing and does not request a session id.
     */
    public AdObject(Parcel source) {
        placeId = source.readString();
        placeName = source.readString();
        creativeId = source.readString();
        groupId = source.readString();
        campaignId = source.readString();
        adTitle = source.readString();
        adSubTitle = source.readString();
		adDescription = source.readString();
		adCtaText = source.readString();
        adScore = source.readDouble();
        adViewtimes = source.readLong();
        // readParcelable returns null for an object written as null, so absent media stay absent.
        videoResource = source.readParcelable(Resource.class.getClassLoader());
        imageResource = source.readParcelable(Resource.class.getClassLoader());
        iconResource = source.readParcelable(Resource.class.getClassLoader());
        adTrigger = source.readParcelable(Trigger.class.getClassLoader());
        destinationUrl = source.readString();
        impressionCondition = source.readParcelable(ImpressionCondition.class.getClassLoader());
        // readTypedList fills an existing list, so a new one is created first.
        impressionTrackers = new ArrayList<Tracker>();
        source.readTypedList(impressionTrackers, Tracker.CREATOR);
        session = source.readParcelable(Session.class.getClassLoader());
        // Booleans travel as ints, 1 for true, so any other value reads back as false.
        activated = (source.readInt() == 1);
        clicked = (source.readInt() == 1);
        impressed = (source.readInt() == 1);
        played = (source.readInt() == 1);
        viewed = (source.readInt() == 1);
        adPlayFailed = (source.readInt() == 1);
        ctaFailed = (source.readInt() == 1); // cta error rate
        view0Reached = (source.readInt() == 1);
        view25Reached = (source.readInt() == 1);
        view50Reached = (source.readInt() == 1);
        view75Reached = (source.readInt() == 1);
        looping = (source.readInt() == 1);
        videoAllocated = (source.readInt() == 1);
        imageAllocated = (source.readInt() == 1);
        iconAllocated = (source.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nested objects go through writeParcelable, which records each class name so that
     * readParcelable can find the matching creator.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeId);
        dest.writeString(placeName);
        dest.writeString(creativeId);
        dest.writeString(groupId);
        dest.writeString(campaignId);
        dest.writeString(adTitle);
        dest.writeString(adSubTitle);
		dest.writeString(adDescription);
		dest.writeString(adCtaText);
        dest.writeDouble(adScore);
        dest.writeLong(adViewtimes);
        dest.writeParcelable(videoResource, flags);
        dest.writeParcelable(imageResource, flags);
        dest.writeParcelable(iconResource, flags);
        dest.writeParcelable(adTrigger, flags);
        dest.writeString(destinationUrl);
        dest.writeParcelable(impressionCondition, flags);
        dest.writeTypedList(impressionTrackers);
        dest.writeParcelable(session, flags);
        dest.writeInt(activated ? 1 : 0);
        dest.writeInt(clicked ? 1 : 0);
        dest.writeInt(impressed ? 1 : 0);
        dest.writeInt(played ? 1 : 0);
        dest.writeInt(viewed ? 1 : 0);
        dest.writeInt(adPlayFailed ? 1 : 0);
        dest.writeInt(ctaFailed ? 1 : 0); // cta error rate
        dest.writeInt(view0Reached ? 1 : 0);
        dest.writeInt(view25Reached ? 1 : 0);
        dest.writeInt(view50Reached ? 1 : 0);
        dest.writeInt(view75Reached ? 1 : 0);
        dest.writeInt(looping ? 1 : 0);
        dest.writeInt(videoAllocated ? 1 : 0);
        dest.writeInt(imageAllocated ? 1 : 0);
        dest.writeInt(iconAllocated ? 1 : 0);
    }
}
