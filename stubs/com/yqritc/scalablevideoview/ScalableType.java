/* Stand-in for com.yqritc.scalablevideoview.ScalableType (not served by any registry): the scale types AdVideoView names. */
package com.yqritc.scalablevideoview;

public enum ScalableType {
	/**
	 * Only one of the library's scale types.
	 */
	FIT_CENTER
}
