/*
 * Stand-in for the playable-ad player's render builder: it holds the remote machine's three
 * stream URLs and the video and audio formats. The stand-in Adplayer renders none of them.
 */
package com.vm5.adplay.player;

import android.media.MediaFormat;

public class DefaultRenderBuilder {
    final String videoUrl;
    final String audioUrl;
    final String controlUrl;
    final MediaFormat videoFormat;
    final MediaFormat audioFormat;

    public DefaultRenderBuilder(String videoUrl, String audioUrl, String controlUrl, MediaFormat videoFormat,
            MediaFormat audioFormat) {
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.controlUrl = controlUrl;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }
}
