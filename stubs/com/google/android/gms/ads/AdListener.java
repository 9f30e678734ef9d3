// Stand-in for Google Mobile Ads' AdListener: the app only ever clears it (setAdListener(null)),
// and the stand-in AdView loads nothing to report.
package com.google.android.gms.ads;

/**
 * Declares none of the real listener's callbacks, such as onAdLoaded.
 */
public abstract class AdListener {
}
