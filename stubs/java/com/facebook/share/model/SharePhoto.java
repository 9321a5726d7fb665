// Stand-in for the Facebook SDK's SharePhoto: a bitmap with a caption.
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * No getters: bitmap and caption cannot be read back, unlike the SDK's getBitmap and getCaption.
 */
public final class SharePhoto {

    private final Bitmap bitmap;
    private final String caption;

    private SharePhoto(Builder builder) {
        this.bitmap = builder.bitmap;
        this.caption = builder.caption;
    }

    public static final class Builder {
        private Bitmap bitmap;
        private String caption;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
