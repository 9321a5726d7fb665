// Stand-in for Google Play services' Plus (Google+ was shut down): reaches no host; there is no
// Google+ profile, so the current person and account name are null and clearing the default
// account does nothing.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");

    private Plus() {
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        public static Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            return null;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
