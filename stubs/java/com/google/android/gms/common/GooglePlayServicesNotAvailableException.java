// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: a plain checked
// exception (the stand-ins never throw it, the services are always available).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Services not available: " + errorCode);
    }
}
