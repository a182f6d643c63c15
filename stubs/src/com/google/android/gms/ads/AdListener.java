// Stand-in for the Google Mobile Ads SDK (ads are not served here).
package com.google.android.gms.ads;

/**
 * Only onAdClosed exists here; the SDK's AdListener also has load, open and failure callbacks.
 */
public class AdListener {
    public void onAdClosed() {
    }
}
