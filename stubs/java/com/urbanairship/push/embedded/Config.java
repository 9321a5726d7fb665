// Stand-in for Urban Airship's embedded push Config. The code uses BoxOffice.url only as a fixed cache
// key, so it is a plain constant here and names no host.
package com.urbanairship.push.embedded;

public class Config {

    public static class BoxOffice {
        public static String url = "box-office";
    }
}
