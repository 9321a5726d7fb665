// Stand-in for Google Play services' ProxyCard: the card details of a full wallet (only tests
// make one; the stand-in wallet never hands one out).
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProxyCard implements Parcelable {
    private final String pan;
    private final String cvn;
    private final int expirationMonth;
    private final int expirationYear;

    public ProxyCard(String pan, String cvn, int expirationMonth, int expirationYear) {
        this.pan = pan;
        this.cvn = cvn;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }

    public String getPan() {
        return pan;
    }

    public String getCvn() {
        return cvn;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The four fields go into the parcel as a plain sequence that createFromParcel reads back in
     * the same order, so these parcels only round-trip with this stub and not with Play services'
     * own parcel format.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(pan);
        out.writeString(cvn);
        out.writeInt(expirationMonth);
        out.writeInt(expirationYear);
    }

    public static final Creator<ProxyCard> CREATOR = new Creator<ProxyCard>() {
        @Override
        public ProxyCard createFromParcel(Parcel in) {
            return new ProxyCard(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public ProxyCard[] newArray(int size) {
            return new ProxyCard[size];
        }
    };
}
