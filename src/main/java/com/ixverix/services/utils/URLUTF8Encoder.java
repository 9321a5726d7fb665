package com.ixverix.services.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes a value as UTF-8.
 */
public class URLUTF8Encoder {

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            return s;
        }
    }
}
