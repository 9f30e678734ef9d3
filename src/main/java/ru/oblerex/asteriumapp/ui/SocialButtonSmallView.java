/*
 * Compound view that inflates a small layout into itself. It shows either a text logo in a bundled
 * font or an image logo, over a GradientDrawable background filled from an attribute colour.
 * Styled attributes are read once in the constructor. Each setter stores its value and calls
 * refreshViews, which reapplies the logo and the background colour. When the view is disabled, the
 * text turns light grey and the background plain grey instead of the configured colour.
 */
package ru.oblerex.asteriumapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.oblerex.asteriumapp.ViewStyles;
import ru.oblerex.asteriumapp.fresh.R;

public class SocialButtonSmallView extends RelativeLayout
{

    /**
     * Fallback background colour, used when the layout gives no colour attribute.
     */
    private int astBackground = 0xFF00FF00;
    private String logoText;
    private boolean enabled;
    private float textSize;

    private Drawable logoDrawable = null;

    /**
     * Only the constructor that takes attributes loads the font; the one-argument constructor
     * leaves this null.
     */
    private Typeface typeface = null;

    public SocialButtonSmallView(Context context)
    {
        super(context);
        initAttributes(null, 0);
    }

    public SocialButtonSmallView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Grands.ttf");
        }
        initAttributes(attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    private void initAttributes(AttributeSet attrs, int defStyle)
    {
        // The indices read below are positions in the ViewStyleIds.SocialButtonView attribute
        // array: 0 background colour, 1 enabled, 2 text size, 3 drawable, 4 text.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ViewStyles.ViewStyleIds.SocialButtonView, defStyle, 0);

        logoText = typedArray.getString(4);
        logoDrawable = typedArray.getDrawable(3);
        astBackground = typedArray.getColor(0, astBackground);
        enabled = typedArray.getBoolean(1, true);
        // Text size defaults to 30 scaled pixels. With a scaledDensity of 2.0 that is 60 px, which
        // refreshViews applies in pixel units.
        textSize = typedArray.getDimension(2, 30f * getResources().getDisplayMetrics().scaledDensity);

        typedArray.recycle();

        // The layout must be inflated before refreshViews runs, because it looks up btnLogo,
        // btnLogoImg and background among the children.
        View.inflate(getContext(), R.layout.social_button_small_view, this);

        refreshViews();
    }

    private void refreshViews()
    {
        TextView tvLogo = (TextView) findViewById(R.id.btnLogo);

        // A drawable takes precedence over text: once one is given, the text view is hidden and
        // the image view is shown.
        if (logoDrawable == null)
        {
            tvLogo.setTextColor(enabled ? Color.WHITE : Color.rgb(245, 245, 245));
            tvLogo.setTypeface(typeface);
            tvLogo.setText(logoText);
            tvLogo.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        else
        {
            tvLogo.setVisibility(View.GONE);
            ImageView imgLogo = (ImageView) findViewById(R.id.btnLogoImg);
            imgLogo.setImageDrawable(logoDrawable);
            imgLogo.setVisibility(View.VISIBLE);
        }


        // The background view's background is cast to GradientDrawable, so any other drawable type
        // throws ClassCastException here.
        GradientDrawable bgDrawable = (GradientDrawable) findViewById(R.id.background).getBackground();
        bgDrawable.setColor(enabled ? astBackground : Color.rgb(230, 230, 230));
    }

    public String getLogoText()
    {
        return logoText;
    }

    public void setLogoText(String logoText)
    {
        this.logoText = logoText;
        refreshViews();
    }

    public int getAstBackground()
    {
        return astBackground;
    }

    public void setAstBackground(int astBackground)
    {
        this.astBackground = astBackground;
        refreshViews();
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        refreshViews();
    }
}
