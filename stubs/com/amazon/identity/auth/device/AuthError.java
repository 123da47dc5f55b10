// Stand-in for Login with Amazon's AuthError, which is not served.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
