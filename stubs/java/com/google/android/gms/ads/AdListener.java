// Stand-in for Google Mobile Ads (not served here): listener for ads that never load.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
