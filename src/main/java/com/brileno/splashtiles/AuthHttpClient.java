package com.brileno.splashtiles;

import h.a0;

import j$.util.concurrent.ConcurrentHashMap;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;

public class AuthHttpClient {
    /**
     * One map instance is handed to both objects added to the builder below; the concurrent map
     * allows access from more than one thread.
     */
    private final Map<String, e.a.a.g.a_2> handlers = new ConcurrentHashMap<>();
    public a0 httpClient;


    public AuthHttpClient(String keyStoreType, String keyStoreText) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        a0.a_2 httpBuilder = new a0.a_2();

        // Both authenticators share this one credentials object.
        e.a.a.g.b credentials = new e.a.a.g.b(keyStoreType, keyStoreText);

        e.a.a.f.a_2 basicAuth = new e.a.a.f.a_2(credentials);
        e.a.a.g.c_2 digestAuth = new e.a.a.g.c_2(credentials);

        e.a.a.e_2.b authBuilder = new e.a.a.e_2.b();

        // authenticators are registered per auth scheme
        authBuilder.b("digest", digestAuth);
        authBuilder.b("basic", basicAuth);

        e.a.a.e_2 authenticator = authBuilder.a();

        // Both are given the same handlers field.
        httpBuilder.b(new e.a.a.c_2(authenticator, this.handlers));
        httpBuilder.a(new e.a.a.a_2(this.handlers));

        this.httpClient = httpBuilder.c();
    }


}
