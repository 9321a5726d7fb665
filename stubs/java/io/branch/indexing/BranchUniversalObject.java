// Stand-in for the Branch SDK's BranchUniversalObject: reaches no host. generateShortUrl builds the link
// locally: the object's canonical URL (or "<package>://open" when none is set) with the link properties
// as query parameters, handed to the listener on the main thread.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    private String canonicalUrl;
    private String title;
    private String description;
    private String imageUrl;

    public BranchUniversalObject setCanonicalUrl(String canonicalUrl) {
        this.canonicalUrl = canonicalUrl;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 final Branch.BranchLinkCreateListener callback) {
        String base = canonicalUrl != null ? canonicalUrl : context.getPackageName() + "://open";
        Uri.Builder builder = Uri.parse(base).buildUpon();
        if (linkProperties.getFeature() != null) {
            builder.appendQueryParameter("feature", linkProperties.getFeature());
        }
        final String url = builder.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }
}
