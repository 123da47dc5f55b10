// Stand-in for Login with Amazon's AuthorizationManager, which is not served.
// There is no Amazon account here: sign-in is cancelled unless a test has signed one in.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class AuthorizationManager {
    private static final String PREFS = "com.amazon.identity.auth.device";

    /** Test only: signs in an Amazon account with this access token on this device (null signs out). */
    public static void setAccessTokenForTest(Context context, String accessToken) {
        prefs(context).edit().putString("access_token", accessToken).apply();
    }

    /** Answers the listener registered on the request's RequestContext, later on a background thread. */
    public static void authorize(AuthorizeRequest request) {
        // The request's scopes play no part: the answer depends only on whether a token is stored.
        final AuthorizeListener listener = request.requestContext.getListener();
        final String token = prefs(request.requestContext.getContext()).getString("access_token", null);
        new Thread(() -> {
            if (token == null) {
                listener.onCancel(new AuthCancellation("No Amazon account signed in"));
            } else {
                listener.onSuccess(new AuthorizeResult(token));
            }
        }).start();
    }

    /**
     * Scopes are ignored here too, and with no stored token the listener gets onError, on a new
     * thread.
     */
    public static void getToken(Context context, Scope[] scopes, final Listener<AuthorizeResult, AuthError> listener) {
        final String token = prefs(context).getString("access_token", null);
        new Thread(() -> {
            if (token == null) {
                listener.onError(new AuthError("No Amazon account signed in"));
            } else {
                listener.onSuccess(new AuthorizeResult(token));
            }
        }).start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
