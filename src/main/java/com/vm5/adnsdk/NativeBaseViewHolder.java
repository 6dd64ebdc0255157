/*
 * Holds the list position a native ad view is bound to, which is -1 until set.
 */
package com.vm5.adnsdk;

public class NativeBaseViewHolder {
    int position = -1;

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
