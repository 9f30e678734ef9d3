// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (id token and
// server auth code for a client id, email, extra scopes), kept as given.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {
    /**
     * Holds no request at all, whereas the real DEFAULT_SIGN_IN asks for the user's id and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(null, null, false, Collections.<Scope>emptyList());

    private final String idTokenClientId;
    private final String serverAuthCodeClientId;
    private final boolean email;
    private final List<Scope> scopes;

    private GoogleSignInOptions(String idTokenClientId, String serverAuthCodeClientId, boolean email, List<Scope> scopes) {
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
        this.email = email;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    public static final class Builder {
        private String idTokenClientId;
        private String serverAuthCodeClientId;
        private boolean email;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
            email = options.email;
            scopes.addAll(options.scopes);
        }

        public Builder requestIdToken(String serverClientId) {
            // The id is kept unchecked, whereas the real builder rejects an empty one and a
            // second, different server client id.
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, serverAuthCodeClientId, email, scopes);
        }
    }
}
