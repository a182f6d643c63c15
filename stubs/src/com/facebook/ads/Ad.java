// Stand-in for the Facebook Audience Network SDK (ads are not served here).
package com.facebook.ads;

/**
 * Empty in this stub; the SDK's Ad interface declares methods such as loadAd and destroy.
 */
public interface Ad {
}
