// Stand-in for Login with Amazon's RequestContext, which is not served.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

/** Ties sign-in answers to the screen that asked: they go to the listener registered here. */
public class RequestContext {
    private final Context context;
    private AuthorizeListener listener;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Answers are posted as soon as they are known, so nothing waits for the screen to resume. */
    public void onResume() {
    }

    public Context getContext() {
        return context;
    }

    public AuthorizeListener getListener() {
        return listener;
    }
}
