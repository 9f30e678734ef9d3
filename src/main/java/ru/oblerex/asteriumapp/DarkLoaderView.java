/*
 * Same loader as LoaderView but inflating dark_loader_view. LoaderView's constructor reads this
 * override, so it returns a constant rather than any field.
 */
package ru.oblerex.asteriumapp;

import android.content.Context;
import android.util.AttributeSet;

import ru.oblerex.asteriumapp.fresh.R;

public class DarkLoaderView extends LoaderView {

    public DarkLoaderView(Context context) {
        super(context);
    }

    public DarkLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DarkLoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getViewId() {
        return R.layout.dark_loader_view;
    }
}
