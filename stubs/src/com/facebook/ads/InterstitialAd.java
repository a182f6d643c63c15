// Stand-in for the Facebook Audience Network SDK (ads are not served here):
// loadAd loads at once, show is displayed and then dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Reports the load at once on the caller's thread, where the SDK loads over the network
        // and calls back later.
        listener.onAdLoaded(this);
    }

    public void show() {
        listener.onInterstitialDisplayed(this);
        listener.onInterstitialDismissed(this);
    }

    public void destroy() {
        listener = null;
    }
}
