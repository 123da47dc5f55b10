// Stand-in for Login with Amazon's AuthorizeResult, which is not served.
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** No client id is registered with the stand-in sign-in service. */
    public String getClientId() {
        return null;
    }

    /** Only code-grant requests get a code; this stand-in makes none. */
    public String getAuthorizationCode() {
        return null;
    }
}
