/*
 * Keeps one process-wide AsyncHttpClient with 20-second timeouts and builds a separate SSLContext
 * on demand. Callers reach the singleton through getInstance, then the shared client through
 * getHttpClient.
 */
package com.cytario.actransit.ws;

import com.loopj.android.http.AsyncHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class HttpsAsyncClient {

    //20 seconds
    private static final int DEFAULT_TIME = 20000;
    private static HttpsAsyncClient mInstance;
    private AsyncHttpClient client;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HttpsAsyncClient getInstance() {
        if (mInstance == null) {
            mInstance = new HttpsAsyncClient();
        }
        return mInstance;
    }

    /**
     * Creates the client on the first call and returns that same object afterward, so the timeouts
     * are set only once.
     */
    public AsyncHttpClient getHttpClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setTimeout(DEFAULT_TIME);
            client.setConnectTimeout(DEFAULT_TIME);
            client.setResponseTimeout(DEFAULT_TIME);
        }

        return client;
    }

    /**
     * Returns null when no "SSL" provider exists, and returns an uninitialized context when init
     * fails.
     */
    public SSLContext sslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            try {
                // null trust managers fall back to the platform's default certificate checks
                sslContext.init(null, null, new SecureRandom());
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        return sslContext;
    }
}
