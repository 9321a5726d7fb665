/*
 * Base for campaigns whose creative is a file on disk shown in a web view. tagCampaignEvent builds
 * an attribute map, tags the conversion event named by the subclass with it, asks for an upload,
 * and logs the attributes when logging is on. Subclasses supply the event name and extra
 * attributes, and parceling defers to Campaign.
 */
package com.localytics.android;

import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

abstract class WebViewCampaign extends Campaign
{
    // Location of the creative on disk.
    @Nullable
    protected Uri localCreativeUri;
    protected Map<String, String> webViewAttributes;

    /**
     * Builder based constructor.
     */
    protected WebViewCampaign(final Campaign.Builder<?> builder)
    {
        super(builder);
    }

    @Nullable
    public Uri getCreativeFilePath()
    {
        return localCreativeUri;
    }

    protected Map<String, String> getWebViewAttributes()
    {
        return webViewAttributes;
    }

    /* package */ void tagCampaignEvent(@NonNull final LocalyticsDelegate localytics, @NonNull final String action)
    {
        try
        {
            final HashMap<String, String> attributes = new HashMap<>();
            // The client schema version is always sent as 5, and the server version is added only
            // when it is nonzero.
            attributes.put("Schema Version - Client", String.valueOf(5));
            if (getSchemaVersion() != 0)
            {
                attributes.put("Schema Version - Server", Long.toString(getSchemaVersion()));
            }
            // These are added last, so subclass attributes replace the schema keys if they use the
            // same name.
            attributes.putAll(getExtraCampaignEventAttributes(action));

            localytics.tagEvent(getConversionEventName(), attributes);
            localytics.upload();

            if (localytics.isLoggingEnabled())
            {
                final StringBuilder builder = new StringBuilder();

                for (final Map.Entry<String, String> entry : attributes.entrySet())
                {
                    builder.append(" Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue());
                }

                Localytics.Log.v(String.format("Marketing event tagged successfully.\n   Attributes Dictionary = \n%s", builder.toString()));
            }
        }
        catch (final Exception e)
        {
            // Any exception is logged with the action and swallowed, so callers never see tagging
            // failures.
            Localytics.Log.e(String.format("Failed to tag marketing action: %s", action), e);
        }
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        // Only Campaign's state is written; localCreativeUri and webViewAttributes are not
        // parceled here.
        super.writeToParcel(dest, flags);
    }

    protected WebViewCampaign(@NonNull final Parcel in)
    {
        super(in);
    }

    protected abstract @NonNull String getConversionEventName();
    protected abstract @NonNull Map<String, String> getExtraCampaignEventAttributes(@NonNull final String action);
}
