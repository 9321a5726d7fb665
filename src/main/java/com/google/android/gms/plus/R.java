package com.google.android.gms.plus;

public final class R {


    public final static class drawable {
        public static final int ic_plusone_medium_off_client = 2130837965;
        public static final int ic_plusone_small_off_client = 2130837966;
        public static final int ic_plusone_standard_off_client = 2130837967;
        public static final int ic_plusone_tall_off_client = 2130837968;
    }

}
