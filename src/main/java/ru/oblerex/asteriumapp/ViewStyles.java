/*
 * Exposes the app's styleable attribute array for SocialButtonView through a nested holder class,
 * so view code can read its attributes by index.
 */
package ru.oblerex.asteriumapp;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * Attribute sets of the app's own views.
 */
public final class ViewStyles {
    /**
     * The nested class only groups the arrays and holds no state.
     */
    public static final class ViewStyleIds {
        /**
         * Indexes: 0 background colour, 1 enabled, 2 text size, 3 logo drawable, 4 logo text
         * (values/attrs_start2.xml).
         */
        public static final int[] SocialButtonView = R.styleable.SocialButtonView;
    }
}
