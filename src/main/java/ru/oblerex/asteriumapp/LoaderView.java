/*
 * Frame layout that fills itself with a loader layout when constructed: each constructor calls
 * init, which inflates the layout named by getViewId into this view.
 */
package ru.oblerex.asteriumapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.oblerex.asteriumapp.fresh.R;

public class LoaderView extends FrameLayout {


    public LoaderView(Context context) {
        super(context);
        init(null, 0);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Subclasses override this to swap the layout. It runs during the superclass constructor,
     * before subclass fields are set, so overrides must not depend on them.
     */
    protected int getViewId() {
        return R.layout.loader_view;
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), getViewId(), this);

        afterInflate();
    }

    private void afterInflate() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
