/*
 * The ad layouts a VM5View can show. Their ordinals are the adtype attribute values, so the order
 * matters.
 */
package com.vm5.adnsdk;

public enum VM5ViewType {
    BANNER, // default
    BANNER_PLAYABLE,
    BANNER_VIDEO,
    CARD,
    CARD_PLAYABLE,
    CARD_VIDEO;

    /**
     * Searches values() in order and throws for a negative or out-of-range ordinal.
     */
    static VM5ViewType fromOrdinal(int ordinalOfItem) throws IllegalArgumentException {
        for (VM5ViewType item : VM5ViewType.values()) {
            if (item.ordinal() == ordinalOfItem)
                return item;
        }

        throw new IllegalArgumentException();
    }
}
