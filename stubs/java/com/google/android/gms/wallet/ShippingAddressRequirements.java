// Stand-in for Google Play services' ShippingAddressRequirements: the countries a Google Pay
// shipping address may be in (plain values).
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ShippingAddressRequirements {
    private final List<String> allowedCountryCodes = new ArrayList<>();

    private ShippingAddressRequirements() {
    }

    public static Builder newBuilder() {
        return new ShippingAddressRequirements().new Builder();
    }

    public List<String> getAllowedCountryCodes() {
        return allowedCountryCodes;
    }

    public final class Builder {
        private Builder() {
        }

        public Builder addAllowedCountryCodes(Collection<String> countryCodes) {
            allowedCountryCodes.addAll(countryCodes);
            return this;
        }

        public ShippingAddressRequirements build() {
            return ShippingAddressRequirements.this;
        }
    }
}
