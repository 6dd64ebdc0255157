/*
 * Describes one action an ad can trigger. It holds a type (app, video, playable or link), a JSON
 * object of parameters, and a URL, and it moves between components as a Parcelable. The main
 * constructor replaces a null params with an empty object, so a trigger built that way always has
 * a params object. The parameters are parceled as JSON text and parsed back when read.
 */
package com.vm5.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

class Trigger implements Parcelable {

    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/
    public static final String TYPE_APP = "app";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_PLAYABLE = "playable";
    public static final String TYPE_LINK = "link";

    /**
     * Short key names for entries stored in the params object.
     */
    public static final String KEY_TIME = "tt";
    public static final String KEY_TRACK_CLICK = "tc";
    public static final String KEY_ID = "id";

    private static final String TAG = "Trigger";

    public static final Parcelable.Creator<Trigger> CREATOR
            = new Parcelable.Creator<Trigger>() {

        public Trigger createFromParcel(Parcel in) {
            return new Trigger(in);
        }

        public Trigger[] newArray(int size) {
            return new Trigger[size];
        }
    };


    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private String type;
    private JSONObject params;
    private String url;


    /*************************************************************/
    /*********************** Constructor *************************/
    /*************************************************************/

    Trigger(String type, JSONObject params, String url){
        this.type = type;
        this.url = url;
        // Assigns the empty object to the parameter variable, which the next line then copies into
        // the field.
        if(params == null){
            params = new JSONObject();
        }
        this.params = params;
    }


    /*************************************************************/
    /********************** Getter & Setter **********************/
    /*************************************************************/

    public String getType(){ return type; }
    public String getUrl(){ return url; }
    public JSONObject getParams() { return params; }

    /*************************************************************/
    /*********************** Override Methods ********************/
    /*************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // Params are written as JSON text because JSONObject is not Parcelable. An empty object is
        // written as "{}".
        dest.writeString(params.toString());
        dest.writeString(url);
    }

    /**
     * A parse failure is logged, not thrown, and any field not yet read stays null. type is read
     * first, so it is kept even if the params text fails to parse.
     */
    public Trigger(Parcel in) {
        try {
            type = in.readString();
            params = new JSONObject(in.readString());
            url = in.readString();
        } catch (Exception e) {
            Logger.error(TAG, "JSONObject can't not parcel correctly");
        }
    }
}
