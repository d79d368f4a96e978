// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a link to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, this one has no getters, so the URLs it keeps cannot be read back.
 */
public class ShareLinkContent {

    private final Uri contentUrl;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.imageUrl = builder.imageUrl;
    }

    public static class Builder {

        private Uri contentUrl;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
