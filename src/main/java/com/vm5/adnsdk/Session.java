/*
 * Holds an ad type name and a random UUID for one load request, and can travel in a Parcel.
 * getSessionId prefixes the step name, so "load" gives "load-" plus the UUID and every step of one
 * request shares that UUID.
 */
package com.vm5.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * One load request: its ad type name and an id; getSessionId gives the id for a named step.
 */
class Session implements Parcelable {

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    private String adTypeName;
    private String id;

    Session(String adTypeName) {
        this.adTypeName = adTypeName;
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other swaps the two values.
     */
    Session(Parcel in) {
        adTypeName = in.readString();
        id = in.readString();
    }

    String getAdTypeName() {
        return adTypeName;
    }

    String getSessionId(String step) {
        return step + "-" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adTypeName);
        dest.writeString(id);
    }
}
