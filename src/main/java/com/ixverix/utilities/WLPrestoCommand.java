package com.ixverix.utilities;

import android.content.Context;
import android.widget.Toast;

import com.ixverix.preference.IxverixPref;

import java.util.Locale;

/**
 * Hidden debug commands typed into the search or e-mail field. "presto host <url>" points the app
 * at another backend (kept across restarts); "presto host" alone goes back to the default.
 */
public class WLPrestoCommand {

    private static final String PREFIX = "presto ";
    private static final String HOST = "host";

    public static boolean isPrestoCommand(Context context, String text) {
        return text != null && text.trim().toLowerCase(Locale.US).startsWith(PREFIX);
    }

    public static void execute(Context context, String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length >= 2 && parts[1].equalsIgnoreCase(HOST)) {
            String host = parts.length > 2 ? parts[2] : "";
            new IxverixPref(context).setCustomHostName(host);
            ((AppDelegate) context.getApplicationContext()).changeHost(host);
            Toast.makeText(context, "Host: " + AppURLs.BASE_URL, Toast.LENGTH_LONG).show();
        } else {
            Utils.log("unknown presto command: " + text);
        }
    }
}
