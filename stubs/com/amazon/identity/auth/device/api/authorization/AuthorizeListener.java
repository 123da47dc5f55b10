// Stand-in for Login with Amazon's AuthorizeListener, which is not served.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public interface AuthorizeListener extends Listener<AuthorizeResult, AuthError> {
    void onCancel(AuthCancellation cause);
}
