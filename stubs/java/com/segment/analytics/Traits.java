// Stand-in for Segment's Traits: what is known about the identified user.
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Traits extends LinkedHashMap<String, Object> {

    public Traits putEmail(String email) {
        put("email", email);
        return this;
    }

    public Traits putFirstName(String firstName) {
        put("firstName", firstName);
        return this;
    }

    public Traits putLastName(String lastName) {
        put("lastName", lastName);
        return this;
    }

    public Traits putAddress(Address address) {
        put("address", address);
        return this;
    }

    public static class Address extends LinkedHashMap<String, Object> {

        public Address putPostalCode(String postalCode) {
            put("postalCode", postalCode);
            return this;
        }
    }
}
