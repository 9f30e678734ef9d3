// Stand-in for Google Play services' GoogleSignInAccount: the signed-in user's id token, email and
// photo. Made only by tests (see GoogleSignInApi.setSignedInAccountForTest).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final Uri photoUrl;

    /** Stand-in only (the real one has no public constructor): for tests. */
    public GoogleSignInAccount(String idToken, String email, Uri photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
