/*
 * Holds the rules for counting an ad impression: a minimum visible duration of 1000 ms, a
 * visibility share of 80, a mode chosen by the ad, and the time the impression first began. Only
 * the mode differs between constructors, and the first-impression time can be recorded once.
 */
package com.vm5.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

class ImpressionCondition implements Parcelable {


    private long impressionDurationMs = DEFAULT_IMPRESSION_INTERVAL_MS;
    private long visibilityPercent = DEFAULT_VISIBILITY_PERCENT;
    /**
     * -1 means not yet recorded.
     */
    private long firstImpressionTime = -1;

    private ImpressionMode mode = DEFAULT_MODE;

    /**
     * No setter changes the duration or percent, so every instance created here uses these
     * defaults.
     */
    private static final long DEFAULT_IMPRESSION_INTERVAL_MS = 1000;
    private static final long DEFAULT_VISIBILITY_PERCENT = 80;
    private static final ImpressionMode DEFAULT_MODE = ImpressionMode.DEFAULT;


    public ImpressionCondition(ImpressionMode mode) {
        this.mode = mode;
    }

    public ImpressionCondition() {
        // impression default mode is 1 sec , 80%
    }


    public long getFirstImpressionTime() {
        return firstImpressionTime;
    }


    /**
     * Only the first call takes effect: after setFirstImpressionTime(5000), a later call with 7000
     * keeps 5000.
     */
    public void setFirstImpressionTime(long millis) {
        if (this.firstImpressionTime == -1) { // only set it once
            this.firstImpressionTime = millis;
        }
    }


    public long getImpressionDurationMs() {
        return impressionDurationMs;
    }

    public long getVisibilityPercent() {
        return visibilityPercent;
    }


    public ImpressionMode getMode() {
        return mode;
    }


    public static final Parcelable.Creator<ImpressionCondition> CREATOR = new Parcelable.Creator<ImpressionCondition>() {
        @Override
        public ImpressionCondition createFromParcel(Parcel source) {
            return new ImpressionCondition(source);
        }

        @Override
        public ImpressionCondition[] newArray(int size) {
            return new ImpressionCondition[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: duration, percent, then mode.
     */
    public ImpressionCondition(Parcel source) {
        impressionDurationMs = source.readLong();
        visibilityPercent = source.readLong();
        mode = source.readParcelable(ImpressionCondition.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(impressionDurationMs);
        dest.writeLong(visibilityPercent);
        dest.writeParcelable(mode, flags);
    }


    enum ImpressionMode implements Parcelable {
        DEFAULT, AUTO_PLAY;

        public static final Parcelable.Creator<ImpressionMode> CREATOR = new Parcelable.Creator<ImpressionMode>() {
            @Override
            public ImpressionMode createFromParcel(Parcel source) {
                // Decodes by indexing values() with the written ordinal, so reordering the
                // constants changes which mode an ordinal maps to; an out-of-range value throws
                // ArrayIndexOutOfBoundsException.
                return ImpressionMode.values()[source.readInt()];
            }

            @Override
            public ImpressionMode[] newArray(int size) {
                return new ImpressionMode[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal()); //enums are just like integers and this will write its ordinal (integer) value.
        }


    }

}
