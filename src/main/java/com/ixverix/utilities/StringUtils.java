/*
 * Null-safe string helpers: a blank check, trimming that never returns null, left padding and
 * masking built on that padding, plus HTML parsing that picks the Html.fromHtml overload by SDK
 * level.
 */
package com.ixverix.utilities;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class StringUtils {

    public static boolean isBlank(String arg) {
        // Null, empty and whitespace-only strings all count as blank.
        return (arg == null || arg.trim().isEmpty());
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        // On API 24 and up the flag-taking overload runs in legacy mode; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static String trim(String string) {
        // Blank input, null included, becomes "", so callers always get a non-null string.
        return isBlank(string) ? "" : string.trim();
    }

    public static String pad(int length, String padChar, String value) {
        // Padding happens only when padChar and value are non-blank and value is shorter than
        // length. It then prepends padChar up to length: pad(3, "0", "7") gives "007".
        if (!isBlank(padChar) && !isBlank(value) && !(!isBlank(value) && value.length() >= length)) {
            String pad = "";
            // One padChar is added for each missing character, so a multi-character padChar gives
            // a longer result: pad(3, "ab", "7") gives "abab7".
            for (int i = value.length(); i < length; i++) {
                pad += padChar;
            }
            value = pad + value;
        }
        return value;
    }

    public static String mask(int visibleLength, String mask, String value) {
        // The last visibleLength characters are kept and the rest are replaced by padding. For
        // example, mask(4, "*", "123456789") has maskLength 5 and visible "6789", and pad(9, ...)
        // gives "*****6789". Blank or short values come back unchanged.
        if (!isBlank(mask) && !isBlank(value) && !(!isBlank(value) && value.length() <= visibleLength)) {
            int maskLength = value.length() - visibleLength;
            String visible = value.substring(maskLength);
            value = pad(value.length(), mask, visible);
        }
        return value;
    }
}
