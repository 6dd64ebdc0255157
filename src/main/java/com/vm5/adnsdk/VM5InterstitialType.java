package com.vm5.adnsdk;

/**
 * Specify Interstitial's type.
 */
public enum VM5InterstitialType{
    /** Basic type **/
    INTERSTITIAL,
	/** Playable type **/
    INTERSTITIAL_PLAYABLE,
    /** Video type **/
    INTERSTITIAL_VIDEO
};
