/*
 * Snaps a marker hue in degrees onto a fixed palette of sixteen hues plus a default entry, and
 * makes tinted marker bitmaps. paletteSlot finds the nearest palette hue around the colour circle.
 * getIconIndex returns that snapped hue, getColorForHue returns its colour from the lazily built
 * getColors table, and tint paints a bitmap with it. Hues of 0 or below mean the default marker
 * everywhere. A palette hue snaps to itself, so an icon index works wherever a hue is expected;
 * createBitmap relies on this when it passes its index to tint.
 */
package ru.oblerex.asteriumapp.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * The marker colours an object can be painted with, and the marker bitmaps in those colours.
 * A marker hue is a whole number of degrees; 0 stands for the default (uncoloured) marker. An icon
 * index is the palette hue a hue falls to, so a hue and an index name the same icon.
 */
public class IconCatalog {

    /** The palette entry that stands for the default marker. */
    public static final int DEFAULT_COLOR = -13224122;

    /** Hues of the palette after the default entry; 0 is left out, as it means the default marker. */
    private static final int[] HUES = {10, 30, 50, 70, 90, 120, 150, 180, 200, 220, 240, 260, 280, 300, 320, 340};

    /**
     * Every palette colour shares this saturation and value; only the hue differs between entries.
     */
    private static final float SATURATION = 0.85f;
    private static final float VALUE = 0.9f;

    /**
     * Built once by getColors under the class lock. Index 0 is the default entry, and index i+1
     * belongs to HUES[i].
     */
    private static int[] colors = null;

    /**
     * The colours the picker offers: the default marker first, then one colour per palette hue.
     */
    public static synchronized int[] getColors() {
        if (colors == null) {
            int[] result = new int[HUES.length + 1];
            result[0] = DEFAULT_COLOR;
            for (int i = 0; i < HUES.length; i++) {
                result[i + 1] = hsvToColor(HUES[i], SATURATION, VALUE);
            }
            colors = result;
        }
        // Returns a copy, so callers cannot change the cached table.
        return colors.clone();
    }

    /**
     * @return the palette colour nearest to hue (in degrees), or the default colour for 0.
     */
    public static int getColorForHue(int hue) {
        // index is a palette hue, and paletteSlot maps a palette hue back to its own slot.
        // Example: hue 95 snaps to 90, which is slot 4, so the colour is getColors()[5].
        int index = getIconIndex(hue);
        if (index == 0) {
            return DEFAULT_COLOR;
        }
        return getColors()[paletteSlot(index) + 1];
    }

    /**
     * @return the palette hue nearest to hue, or 0 for the default marker (hue 0 or below).
     */
    public static int getIconIndex(int hue) {
        // Negative hues also give the default here, even though paletteSlot alone would wrap them.
        if (hue <= 0) {
            return 0;
        }
        // Example: hue 360 wraps to 0, which is 10 from 10 and 20 from 340. It therefore gives
        // index 10, not the default marker.
        return HUES[paletteSlot(hue)];
    }

    /**
     * Markers are cached per icon index, so values that fall to the same palette hue share one
     * bitmap.
     */
    public static int iconIndexFor(int hue) {
        return getIconIndex(hue);
    }

    /**
     * @param iconResId drawable or mipmap id of the marker icon
     * @param iconIndex icon index, as from iconIndexFor
     * @return a new bitmap of the icon in the colour of that index
     */
    public static Bitmap createBitmap(Context context, int iconResId, int iconIndex) {
        // decodeResource gives null when the resource cannot be decoded as a bitmap. An empty 1x1
        // bitmap is used then, so the caller gets a 1x1 transparent result instead of a crash.
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), iconResId);
        if (source == null) {
            source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Bitmap result = tint(source, iconIndex);
        // The decoded source is owned here and is recycled once it has been drawn. The returned
        // bitmap belongs to the caller.
        source.recycle();
        return result;
    }

    /**
     * @return a new bitmap of the icon in the marker colour of hue, for showing it once
     */
    public static Bitmap getMarkerBitmap(Context context, int iconResId, int hue) {
        return createBitmap(context, iconResId, getIconIndex(hue));
    }

    /**
     * Paints source in the palette colour of hue, keeping its light and shade and its
     * transparency. The result is always a new bitmap; for hue 0 it is a plain copy.
     */
    public static Bitmap tint(Bitmap source, int hue) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // For hue 0 or below the paint gets no filter, so drawBitmap copies the pixels unchanged.
        if (getIconIndex(hue) != 0) {
            int color = getColorForHue(hue);
            // brightness of each pixel times the marker colour; white stays the marker colour's
            // lightest shade, black stays black
            float r = Color.red(color) / 255f;
            float g = Color.green(color) / 255f;
            float b = Color.blue(color) / 255f;
            // The three weights sum to 1, so each output channel is the pixel's luminance times
            // that channel of the marker colour. Alpha passes through the last row untouched.
            // Example: a mid-grey pixel with luminance 0.5 comes out at half the marker colour.
            float[] luminance = {0.299f, 0.587f, 0.114f};
            ColorMatrix matrix = new ColorMatrix(new float[]{
                    luminance[0] * r, luminance[1] * r, luminance[2] * r, 0, 0,
                    luminance[0] * g, luminance[1] * g, luminance[2] * g, 0, 0,
                    luminance[0] * b, luminance[1] * b, luminance[2] * b, 0, 0,
                    0, 0, 0, 1, 0});
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * @return the position in HUES of the hue nearest to hue around the colour circle
     */
    private static int paletteSlot(int hue) {
        // The double modulo brings any int, negative included, into 0..359. For example, -30
        // becomes 330.
        int h = ((hue % 360) + 360) % 360;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < HUES.length; i++) {
            int d = Math.abs(HUES[i] - h);
            // Distance is taken the short way round the circle. Hue 355 is 15 from both 340 and
            // 10, and the strict comparison below keeps the earlier slot on a tie, so it gets 10.
            d = Math.min(d, 360 - d);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Same as Color.HSVToColor, worked out here so the palette does not depend on the platform.
     */
    private static int hsvToColor(float hue, float saturation, float value) {
        // c is the chroma, x the middle component and m the amount added to all three channels to
        // reach the value. Example: hue 120 is not below 120, so it takes the third branch; x
        // works out to 0 there, giving pure green raised by m.
        float c = value * saturation;
        float x = c * (1 - Math.abs((hue / 60f) % 2 - 1));
        float m = value - c;
        float r, g, b;
        if (hue < 60) {
            r = c; g = x; b = 0;
        } else if (hue < 120) {
            r = x; g = c; b = 0;
        } else if (hue < 180) {
            r = 0; g = c; b = x;
        } else if (hue < 240) {
            r = 0; g = x; b = c;
        } else if (hue < 300) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }
        return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
}
