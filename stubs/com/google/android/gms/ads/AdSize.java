// Stand-in for Google Mobile Ads' AdSize: a banner size; SMART_BANNER fits the screen width.
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width == FULL_WIDTH && height == AUTO_HEIGHT ? "SMART_BANNER" : width + "x" + height;
    }
}
