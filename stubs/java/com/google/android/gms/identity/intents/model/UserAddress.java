// Stand-in for Google Play services' identity UserAddress: a plain postal address as a wallet or
// Google Pay result hands it back (built by whoever stands in for that result).
package com.google.android.gms.identity.intents.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only the ten strings given to its public constructor and returns each one unchanged from
 * its getter.
 */
public final class UserAddress implements Parcelable {
    private final String name;
    private final String address1;
    private final String address2;
    private final String address3;
    private final String locality;
    private final String administrativeArea;
    private final String postalCode;
    private final String countryCode;
    private final String phoneNumber;
    private final String emailAddress;

    public UserAddress(String name, String address1, String address2, String address3, String locality,
                       String administrativeArea, String postalCode, String countryCode, String phoneNumber,
                       String emailAddress) {
        this.name = name;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.locality = locality;
        this.administrativeArea = administrativeArea;
        this.postalCode = postalCode;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getLocality() {
        return locality;
    }

    public String getAdministrativeArea() {
        return administrativeArea;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All fields go into one string array in constructor order, not the SafeParcelable layout
        // of the Play services class; createFromParcel reads the array back by index, so both
        // sides must keep the same ten entries.
        out.writeStringArray(new String[] {name, address1, address2, address3, locality, administrativeArea,
                postalCode, countryCode, phoneNumber, emailAddress});
    }

    public static final Creator<UserAddress> CREATOR = new Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            return new UserAddress(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]);
        }

        @Override
        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };
}
