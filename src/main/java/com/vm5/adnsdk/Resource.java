/*
 * Describes one downloadable ad file and its optional cover image, with where each is fetched from
 * and where it is cached locally. It moves between components as a Parcelable. The constructors
 * resolve the given url into a full path, keep its last segment as the name, and derive the cache
 * paths from a directory. writeToParcel and the Parcel constructor handle the same ten fields in
 * the same order, and the two must be kept in step whenever a field is added.
 */
package com.vm5.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

class Resource implements Parcelable {

    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/
    private static final String TAG = "Resource";

    /**
     * The framework uses this to rebuild resources from a parcel, and createFromParcel delegates
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<Resource> CREATOR
            = new Parcelable.Creator<Resource>() {

        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };


    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private String url;
    private String path;
    private String cachePath;
    private String coverCachePath;
    private String coverUrl;
    /**
     * Left at 0 by the shorter constructor.
     */
    private float duration;
    private int width;
    private int height;
    private boolean sound;
    private boolean fullScreen;


    /*************************************************************/
    /*********************** Constructor *************************/
    /*************************************************************/

    public Resource(String url, int width, int height, float duration, boolean transform, boolean sound, boolean fullScreen, String coverUrl, String directory){
        // path keeps the full resolved URL, while url keeps only the file name. cachePath joins
        // the directory with that name, and the cover cache path adds "_cover".
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.path = resolveUrl(url, transform);
        // url must not be null here, because extractName calls methods on it. resolveUrl, used for
        // the cover, accepts null.
        this.url = extractName(url);
        this.coverUrl = resolveUrl(coverUrl, false);
        this.sound = sound;
        this.fullScreen = fullScreen;
        this.cachePath = AppUtils.joinPath(new String[]{directory, this.url});
        this.coverCachePath = cachePath + "_cover";
    }

    /**
     * For resources without timing. Duration is 0, and sound and full screen are off.
     */
    public Resource(String url, int width, int height, boolean transform, String coverUrl, String directory){
        this.width = width;
        this.height = height;
        this.duration = 0;
        this.path = resolveUrl(url, transform);
        this.url = extractName(url);
        this.coverUrl = resolveUrl(coverUrl, false);
        this.cachePath = AppUtils.joinPath(new String[]{directory, this.url});
        this.coverCachePath = cachePath + "_cover";
        this.sound = false;
        this.fullScreen = false;
    }

    /**
     * A value that already contains "://" is used unchanged. A bare id replaces "{id}" in the
     * "file_url" template from PrefConfig: with a template "a/{id}/b", the id "x" gives "a/x/b".
     * Null or empty input gives "", so a missing cover makes hasCover false.
     */
    private String resolveUrl(String url, boolean transform){
        String resolved = "";
        if(url != null && !TextUtils.isEmpty(url)){
            if(!url.contains("://")){
                if(transform){
                    resolved = PrefConfig.getValue("file_url").replace("{id}", url);
                }else{
                    resolved = PrefConfig.getValue("file_url").replace("{id}", url);
                }
            }else{
                resolved = url;
            }
        }

        return resolved;
    }

    /**
     * Takes the last path segment, extension kept: "dir/video.mp4" gives "video.mp4". A trailing
     * "/" gives "".
     */
    private String extractName(String path) {
        String resolved = "";
        // With no '/', lastIndexOf gives -1 and offset 0, so the whole string is kept: "video.mp4"
        // stays "video.mp4".
        int offset = path.lastIndexOf('/') + 1;
        if (path.length() > offset) {
            resolved = path.substring(offset, path.length());
        }
        return resolved;
    }

    /**
     * True only when the cover url is non-empty. It does not check whether the cover has been
     * cached.
     */
    public boolean hasCover() {
        return !TextUtils.isEmpty(coverUrl);
    }

    /*************************************************************/
    /********************** Getter & Setter **********************/
    /*************************************************************/

    public void setUrl(String url){
        // Changes only the name. cachePath and coverCachePath, which the constructors derived from
        // it, keep their old values.
        this.url = url;
    }

    public void setPath(String path){
        this.path = path;
    }

    public void setWidth(int width){
        this.width = width;
    }

    public void setHeight(int height) { this.height = height; }

    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public void setCachePath(String cachePath) { this.cachePath = cachePath; }

    public void setCoverCachePath(String coverCachePath) { this.coverCachePath = coverCachePath; }

    public String getUrl(){
        return url;
    }

    public String getPath(){
        return path;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public float getDuration(){
        return duration;
    }

    public String getCoverUrl(){
        return coverUrl;
    }

    public String getCachePath() { return cachePath; }

    public String getCoverCachePath(){ return coverCachePath; }

    /**
     * Returns the same value as getCachePath.
     */
    public String getFilePath() { return cachePath; }

    /**
     * Returns the local cover cache path, not a remote URL.
     */
    public String getThumbnailUrl() { return coverCachePath; }

    public boolean isSound(){
        return sound;
    }

    public boolean isFullScreen(){
        return fullScreen;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly. Booleans are written as 1 or
     * 0 because they are read back by comparing with 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(duration);
        dest.writeString(coverUrl);
        dest.writeString(cachePath);
        dest.writeString(coverCachePath);
        dest.writeInt(sound ? 1 : 0);
        dest.writeInt(fullScreen ? 1 : 0);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. The directory itself is not stored,
     * only the cache paths already built from it.
     */
    public Resource(Parcel in) {
        url = in.readString();
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readFloat();
        coverUrl = in.readString();
        cachePath = in.readString();
        coverCachePath = in.readString();
        sound = (in.readInt() == 1);
        fullScreen = (in.readInt() == 1);
    }
}
