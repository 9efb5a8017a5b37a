/*
 * Opens HTTPS connections for the service clients. No trust manager of its own is set, so the
 * JVM's trust store (javax.net.ssl.trustStore, or the JDK's cacerts) decides which servers are
 * trusted.
 */
package com.dorvevik.uploader.service.https;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsConnection {

    /**
     * Only opens the connection; the caller sets the method and headers. The URL must be an
     * https URL, otherwise the cast fails.
     */
    public static HttpsURLConnection getHttpsConnection(String url) throws IOException {
        return (HttpsURLConnection) new URL(url).openConnection();
    }
}
