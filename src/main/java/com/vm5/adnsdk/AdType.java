/*
 * Each constant fixes the size, supported formats, targeting JSON text and one-letter type code
 * that an AdSlot is built from. AdSlot maps b, i and n to banner, interstitial and native, parses
 * the targeting text as a JSON array, and replaces a zero width or height with the core default.
 */
package com.vm5.adnsdk;

enum AdType {
    DEFAULT(0, 0, "video,playable", "[]", "n"),
    BANNER(300,50,"video,playable", "[]", "b"),
    BANNER_VIDEO(300,50,"video,playable", "['video']", "b"),
    BANNER_PLAYABLE(300,50,"video,playable", "['adplay']", "b"),
    CARD(300,200,"video,playable", "[]", "n"),
    CARD_VIDEO(300,200,"video,playable", "['video']", "n"),
    CARD_PLAYABLE(300,200,"video,playable","['adplay']","n"),
    INTERSTITIAL(300,650,"video,playable","[]","i"),
    INTERSTITIAL_VIDEO(300,650,"video,playable","['video']","i"),
    INTERSTITIAL_PLAYABLE(300,650,"video,playable","['adplay']","i");


    public final String formats;
    public final String targeting;
    public final String typeCode;
    public final int width;
    public final int height;

    AdType(int width, int height, String formats, String targeting, String typeCode) {
        this.width = width;
        this.height = height;
        this.formats = formats;
        this.targeting = targeting;
        this.typeCode = typeCode;
    }
}
