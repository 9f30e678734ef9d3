// Stand-in for Google Play services' GoogleSignInApi: there is no account picker, so the sign-in
// intent starts nothing external and a sign-in ends "not signed in" (SIGN_IN_CANCELLED) unless a
// test has set the account with setSignedInAccountForTest.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Action of the stand-in's sign-in intent; no app handles it. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private static volatile GoogleSignInAccount signedInAccount;

    /**
     * For tests only (nothing in the app calls it): the account that sign-ins yield from now on, as
     * if the user picked it; null (the start) for none.
     */
    public static void setSignedInAccountForTest(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The result for the data of the sign-in intent's activity result; null when there is no data. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = signedInAccount;
        if (account == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        // Code 0 is the real API's SUCCESS; the test's account comes back whatever the client's
        // options asked for, where the real one holds an id token only if it was requested.
        return new GoogleSignInResult(account, new Status(0));
    }

    /**
     * Nothing is cached to forget (each sign-in asks anew), so it succeeds; the status reaches the
     * callback on the main looper.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        final Status status = new Status(0);
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(final ResultCallback<? super Status> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(status);
                    }
                });
            }
        };
    }
}
