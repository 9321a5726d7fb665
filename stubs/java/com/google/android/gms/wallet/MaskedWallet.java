// Stand-in for Google Play services' MaskedWallet: the buyer's chosen wallet before payment
// (only tests make one; the stand-in wallet never hands one out).
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * Keeps only a transaction id, an email and a shipping address; the parcel holds these three in
 * that order, and createFromParcel must read them back in the same order.
 */
public final class MaskedWallet implements Parcelable {
    private final String googleTransactionId;
    private final String email;
    private final UserAddress buyerShippingAddress;

    public MaskedWallet(String googleTransactionId, String email, UserAddress buyerShippingAddress) {
        this.googleTransactionId = googleTransactionId;
        this.email = email;
        this.buyerShippingAddress = buyerShippingAddress;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public String getEmail() {
        return email;
    }

    public UserAddress getBuyerShippingAddress() {
        return buyerShippingAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(googleTransactionId);
        out.writeString(email);
        out.writeParcelable(buyerShippingAddress, flags);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) {
            return new MaskedWallet(in.readString(), in.readString(),
                    (UserAddress) in.readParcelable(UserAddress.class.getClassLoader()));
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
