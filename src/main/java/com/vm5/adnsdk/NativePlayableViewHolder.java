/*
 * Caches the child views of a playable native ad layout, found by the ids a
 * NativePlayableViewBinder supplies, so later binding reads fields instead of searching the view
 * tree.
 */
package com.vm5.adnsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NativePlayableViewHolder extends NativeBaseViewHolder {

    private static final String TAG = "NativePlayableViewHolder";

    View rootView;

    ImageView coverView;
    ImageView iconView;
    ImageView mediaView;
    TextView titleView;
    TextView bodyView;
    TextView ctaView;
    ImageView badgeView;

    private NativePlayableViewHolder() {
    }

    /**
     * Returns null if any found view has the wrong type. For example, a titleViewId that points at
     * an ImageView fails the cast, and the whole holder is discarded. An id missing from the
     * layout only leaves its field null. The cover view is assigned only after a lookup shows it
     * exists.
     */
    static NativePlayableViewHolder create(View v, NativePlayableViewBinder binder) {
        NativePlayableViewHolder holder = new NativePlayableViewHolder();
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
            holder.badgeView = (ImageView) v.findViewById(binder.badgeViewId);
        } catch (ClassCastException e) {
            Logger.error(TAG, "Can not cast view from view binder");
            return null;
        }
        return holder;
    }
}
