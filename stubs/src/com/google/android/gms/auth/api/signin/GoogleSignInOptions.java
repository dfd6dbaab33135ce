package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's options (a sign-in service is not rebuilt): whether games access
 * is asked, and the server client id an id token is asked for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null);

    final boolean games;
    final String serverClientId;

    private GoogleSignInOptions(boolean games, String serverClientId) {
        this.games = games;
        this.serverClientId = serverClientId;
    }

    public static class Builder {
        private final boolean games;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.games = options.games;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(games, serverClientId);
        }
    }
}
