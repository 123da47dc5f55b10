// Stand-in for Login with Amazon's AuthorizeRequest, which is not served.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder collects scopes in order and build copies them, so later addScopes calls leave built
 * requests unchanged.
 */
public class AuthorizeRequest {
    final RequestContext requestContext;
    private final List<Scope> scopes;

    private AuthorizeRequest(RequestContext requestContext, List<Scope> scopes) {
        this.requestContext = requestContext;
        this.scopes = scopes;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext, new ArrayList<>(scopes));
        }
    }
}
