// Stand-in for Login with Amazon's ProfileScope, which is not served.
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {
    public static Scope profile() {
        return new Scope("profile");
    }

    public static Scope postalCode() {
        return new Scope("postal_code");
    }
}
