/*
 * Builds an OkHttp client that answers server login challenges with one username and password,
 * using Digest or Basic according to the scheme the server asks for. One map is shared by the
 * authenticator decorator and an interceptor, so credentials that worked for a host are cached and
 * sent up front on later requests.
 */
package com.brileno.splashtiles;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.OkHttpClient;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthHttpClient {
    /**
     * Cache of the authenticators that succeeded, keyed per host. The decorator fills it after a
     * challenge and the interceptor reads it, so both must get this same map.
     */
    private final Map<String, CachingAuthenticator> handlers = new ConcurrentHashMap<>();
    public OkHttpClient httpClient;


    public AuthHttpClient(String username, String password) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        Credentials credentials = new Credentials(username, password);

        BasicAuthenticator basicAuth = new BasicAuthenticator(credentials);
        DigestAuthenticator digestAuth = new DigestAuthenticator(credentials);

        DispatchingAuthenticator.Builder authBuilder = new DispatchingAuthenticator.Builder();

        // authenticators are registered per auth scheme
        authBuilder.with("digest", digestAuth);
        authBuilder.with("basic", basicAuth);

        DispatchingAuthenticator authenticator = authBuilder.build();

        // The caching decorator stores whichever authenticator answered a challenge into handlers.
        httpBuilder.authenticator(new CachingAuthenticatorDecorator(authenticator, this.handlers));
        httpBuilder.addInterceptor(new AuthenticationCacheInterceptor(this.handlers));

        this.httpClient = httpBuilder.build();
    }


}
