/*
 * Holds one tracking entry, a URL with a type label, and carries it across components as a
 * Parcelable. Both values are stored as given, null included, and can only be read afterwards
 * because there are no setters. writeToParcel writes the URL and then the type, and the Parcel
 * constructor reads them back in that same order.
 */
package com.vm5.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

class Tracker implements Parcelable {

    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/
    private static final String TAG = "Tracker";

    /**
     * The framework uses this to rebuild trackers, and createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Tracker> CREATOR
            = new Parcelable.Creator<Tracker>() {

        public Tracker createFromParcel(Parcel in) {
            return new Tracker(in);
        }

        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };


    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private String type;
    private String url;


    /*************************************************************/
    /*********************** Constructor *************************/
    /*************************************************************/

    public Tracker(String url, String type){
        this.type = type;
        this.url = url;
    }


    /*************************************************************/
    /********************** Getter & Setter **********************/
    /*************************************************************/

    public String getUrl(){
        return url;
    }

    public String getType(){
        return type;
    }


    /*************************************************************/
    /*********************** Override Methods ********************/
    /*************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is url then type. If the Parcel constructor read them in another order, the
        // two strings would swap.
        dest.writeString(url);
        dest.writeString(type);
    }

    public Tracker(Parcel in) {
        url = in.readString();
        type = in.readString();
    }
}
