// Stand-in for Google Play services' Google+ Person: a profile with its id (the stand-in Plus
// never hands one out).
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();
}
