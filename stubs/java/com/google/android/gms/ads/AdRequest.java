// Stand-in for Google Mobile Ads (not served here): a request that no ad network ever answers.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
