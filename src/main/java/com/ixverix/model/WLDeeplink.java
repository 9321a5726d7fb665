/*
 * Parses a custom-scheme deep link into an Android Uri and exposes its scheme, its host as the
 * action, its path and its query parameters. When the path itself starts with an http or https
 * URL, parseToUri keeps that embedded URL, plus the query, as the path. It then reparses only the
 * text before the embedded URL, so the action still comes from the outer link. The scheme passed
 * to the constructor is the expected one that isCorrectForDefinedBrand compares with the parsed
 * scheme.
 */
package com.ixverix.model;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;

import java.util.HashMap;
import java.util.regex.Pattern;

public class WLDeeplink {

    private static final Pattern HTTP_PATTERN = Pattern.compile("https?\\:\\/\\/");

    public static final String[] URL_SAMPLES = {
            "dryncdirect-joes://bottle/bottles/%s"
            , "dryncdirect-joes://bottle/bottles/%s?promo_code=%s"
            , "dryncdirect-joes://storefront"
            , "dryncdirect-joes://storefront/https://www.shop.example/collections/627-spring-wine-values.xml?fulfiller_id=%s"
            , "dryncdirect-joes://search?category=wine"
            , "dryncdirect-joes://search?category=wine&style=red"
            , "dryncdirect-joes://search?term=stella&category=wine&style=red"
    };

    public WLDeeplink(String url, String scheme) {
        // setUrl parses the URL before the expected scheme is stored; parsing does not depend on
        // that field.
        setUrl(url);
        this.scheme = scheme;
    }

    private Uri uri;
    private String scheme;
    private String url;
    private String path;

    public void setUrl(String url) {
        this.url = url;
        parseToUri();
    }

    public String getUrl() {
        return this.url;
    }

    public Uri getUri() {
        return uri;
    }

    public String getScheme() { return uri.getScheme(); }

    public String getAction() { return uri.getHost(); }

    public String getPath() {
        // Cached after the first call, without the leading slash; parseToUri may already have
        // filled it with the embedded URL and query.
        if (StringUtils.isBlank(this.path)) {
            this.path = (uri.getEncodedPath().startsWith("/")) ? uri.getEncodedPath().substring(1) : uri.getEncodedPath();
        }
        return this.path;
    }

    public String getPathWithoutParams() {
        String mPath = getPath();
        String[] parameters = mPath.split("\\?");
        if (parameters.length > 1) mPath = parameters[0];
        return mPath;
    }

    public String getQuery() { return uri.getEncodedQuery(); }

    public boolean isCorrectForDefinedBrand() {
        return getScheme().equals(this.scheme);
    }

    public boolean hasQueryString() {
        return !StringUtils.isBlank(this.getQuery());
    }

    public boolean isParamsContain(String key) {
        // True only when the key is present and its value is not blank, so a pair such as "a="
        // counts as absent.
        return getParams().containsKey(key) && !StringUtils.isBlank(getParam(key));
    }

    public HashMap<String, String> getParams() {
          // The query is parsed again on every call; no map is cached.
          return convertQueryStringToHash();
    }

    @Nullable
    public String getParam(String key) {
        return getParams().get(key);
    }

    private void parseToUri() {

        if (!StringUtils.isBlank(this.url)) {
            uri = Uri.parse(this.url);

            if (hasHttpURLOnPath()) {
                String mPath = (getPath().startsWith("/")) ? getPath().substring(1) : getPath();
                this.path = (this.getQuery() == null) ? mPath : TextUtils.join("?",
                        new String[]{mPath, this.getQuery()});
                uri = Uri.parse(this.getUrl().split(HTTP_PATTERN.pattern())[0]);
            }
        }
    }

    public boolean hasHttpURLOnPath() {
        return HTTP_PATTERN.matcher(getPath()).lookingAt();
    }

    /**
     * Pairs are split on "&" and then on "=", using only the first two parts. So "a=b=c" stores
     * "b", a pair without "=" maps to an empty string, a repeated key keeps its last value, and
     * values stay percent-encoded.
     */
    private HashMap<String, String> convertQueryStringToHash() {
        HashMap<String, String> p = new HashMap<>();
        if (hasQueryString()) {
            String[] pairs;
            if (!getQuery().contains("&")) {
                pairs = new String[]{getQuery()};
            } else {
                pairs = getQuery().split("&");
            }
            for (String param : pairs) {
                String[] q = param.split("=");
                String value = q.length > 1 ? q[1] : "";
                Utils.log(String.format("#deeplink param %s=%s", q[0], value));
                p.put(q[0], value);
                Utils.log(String.format("#deeplink hash %s=%s", q[0], p.get(q[0])));
            }
        }
        return p;
    }

    public String logAttributes() {
        return String.format(" url=%s, scheme=%s, action=%s, path=%s, query=%s",
                        getUrl(), getScheme(), getAction(),getPath(), getQuery());
    }
}
