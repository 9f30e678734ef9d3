// Stand-in for Google Mobile Ads' AdView: a plain, empty FrameLayout that keeps its size, unit id,
// listener and last request, and loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Keeps the request; no ad is fetched. */
    public void loadAd(AdRequest request) {
        if (!destroyed) {
            lastRequest = request;
        }
    }

    public void pause() {
        // Sets a flag only: unlike the real view, pausing stops no refresh or rendering, as
        // nothing is loaded.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        lastRequest = null;
        adListener = null;
    }
}
