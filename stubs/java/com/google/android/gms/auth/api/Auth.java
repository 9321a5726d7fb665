// Stand-in for Google Play services' Auth (Google sign-in): reaches no host. getSignInIntent gives
// an intent for the sign-in screen; getSignInResultFromIntent reads what that screen (or a run or
// test standing in for it) put in the result intent's extras: "email", "id", "idToken". The
// sign-in succeeded when an email or an id is there.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    private Auth() {
    }

    public static final class GoogleSignInApi {
        private GoogleSignInApi() {
        }

        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
            String id = data == null ? null : data.getStringExtra(EXTRA_ID);
            if (email == null && id == null) {
                return new GoogleSignInResult(null, new Status(12501, "Sign-in cancelled"));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(id, email, data.getStringExtra(EXTRA_ID_TOKEN));
            return new GoogleSignInResult(account, new Status(0));
        }

        public static PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(new Status(0, "Signed out"));
        }
    }
}
