// Stand-in for Google Play services' FullWallet: the paid result with its proxy card (only tests
// make one; the stand-in wallet never hands one out).
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {
    private final ProxyCard proxyCard;

    public FullWallet(ProxyCard proxyCard) {
        this.proxyCard = proxyCard;
    }

    public ProxyCard getProxyCard() {
        return proxyCard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(proxyCard, flags);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            return new FullWallet((ProxyCard) in.readParcelable(ProxyCard.class.getClassLoader()));
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}
