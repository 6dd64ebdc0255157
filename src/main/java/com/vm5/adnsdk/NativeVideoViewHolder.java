/*
 * Caches the child views of a video native ad layout, found by the ids a NativeVideoViewBinder
 * supplies. These include a duration text and the VideoPlayer that shows the video.
 */
package com.vm5.adnsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeVideoViewHolder extends NativeBaseViewHolder {

    private static final String TAG = "NativeVideoViewHolder";

    View rootView;

    ImageView coverView;
    ImageView iconView;
    ImageView mediaView;
    TextView titleView;
    TextView bodyView;
    TextView ctaView;
    TextView durationView;
    VideoPlayer videoPlayer;

    private NativeVideoViewHolder() {

    }

    /**
     * Returns null if any found view has the wrong type. For example, a videoPlayerId that points
     * at a plain view fails the VideoPlayer cast, and the whole holder is discarded. An id missing
     * from the layout only leaves its field null, and the cover view is assigned only when it is
     * present.
     */
    static NativeVideoViewHolder create(View v, NativeVideoViewBinder binder) {
        NativeVideoViewHolder holder = new NativeVideoViewHolder();
        holder.rootView = v;
        try {
            if(v.findViewById(binder.coverViewId) != null){
                holder.coverView = (ImageView) v.findViewById(binder.coverViewId);
            }
            holder.iconView = (ImageView) v.findViewById(binder.iconViewId);
            holder.mediaView = (ImageView) v.findViewById(binder.mediaViewId);
            holder.titleView = (TextView) v.findViewById(binder.titleViewId);
            holder.bodyView = (TextView) v.findViewById(binder.bodyViewId);
            holder.ctaView = (TextView) v.findViewById(binder.ctaViewId);
            holder.durationView = (TextView) v.findViewById(binder.durationViewId);
            holder.videoPlayer = (VideoPlayer) v.findViewById(binder.videoPlayerId);
        } catch (ClassCastException e) {
            Logger.error(TAG, "Can not cast view from view binder");
            return null;
        }
        return holder;
    }
}
