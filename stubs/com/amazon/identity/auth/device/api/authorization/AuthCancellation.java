// Stand-in for Login with Amazon's AuthCancellation, which is not served.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String description;

    AuthCancellation(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
