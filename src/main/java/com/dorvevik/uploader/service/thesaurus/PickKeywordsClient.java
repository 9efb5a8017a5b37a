/*
 * HTTP client for the thesaurus service. It looks up keywords for a single word by GET, sends
 * several words at once as a JSON POST, and calls a separate update endpoint, choosing image or
 * video URLs by a flag. Each call picks an HTTPS connection from HttpsConnection or a plain
 * HttpURLConnection by the URL scheme. It reads the whole response and turns it into keywords with
 * KeywordUtil. Endpoint URLs are read once from PixelConfig when the class loads, so later
 * configuration changes are not seen.
 */
package com.dorvevik.uploader.service.thesaurus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.meta.KeywordUtil;
import com.dorvevik.uploader.service.https.HttpsConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PickKeywordsClient {

    private final static String address = PixelConfig.getInstance().getThesaurusServiceUrl();
    private final static String videoAddress = PixelConfig.getInstance().getVideoThesaurusServiceUrl();

    private final static String updateAddress = PixelConfig.getInstance().getThesaurusUpdateServiceUrl();
    private final static String updateVideoAddress = PixelConfig.getInstance().getThesaurusUpdateServiceUrl();

    public Set<String> update(String word, boolean isVideo)throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return request(isVideo? updateVideoAddress : updateAddress, word);
    }

    public Set<String> get(String word, boolean isVideo) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return request(isVideo? videoAddress : address, word);
    }

    /**
     * Serializes words as a JSON array with Jackson, for example ["sky","cloud"], and sends it as
     * the request body. Returns the response keywords in response order with duplicates dropped.
     */
    public Set<String> post(Collection<String> words, boolean isVideo) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        StringWriter sw = new StringWriter();
        ObjectMapper mapper = new ObjectMapper();
        mapper.writeValue(sw, words);

        String urlString = isVideo? videoAddress : address;

        HttpURLConnection connection;
        if(isHttps(urlString)) {
            connection = HttpsConnection.getHttpsConnection(urlString);
            connection.setDoOutput(true);
        }
        else {
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);
        }
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Content-Type", "application/json");

        try (OutputStream os = connection.getOutputStream();
             OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
            osw.write(sw.toString());
            osw.flush();
        }
        connection.connect();

        // Read the response
        String result;
        try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream())) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Copies the body byte by byte until end of stream, then decodes it as UTF-8.
            for (int value = bis.read(); value != -1 ; value = bis.read()) {
                buf.write((byte) value);
            }

            result = buf.toString(StandardCharsets.UTF_8);
        }
        // End of reading

        Set<String> keywords = new LinkedHashSet<>(KeywordUtil.stringToKeywords(result));
        connection.disconnect();

        return keywords;
    }

    public static boolean isHttps(String url)
    {
        String pattern = "^(https)://.*$";

        if(url.matches(pattern))
        {
            return true;
        }
        return false;
    }

    /**
     * The URL-encoded word is appended directly to address, so address must already end where the
     * word belongs; for example, "red car" is sent as "red+car". Response lines are rejoined with
     * newline separators before parsing. The reader is closed by try-with-resources even if
     * reading fails.
     */
    private Set<String> request(String address, String word) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpURLConnection connection;
        if(isHttps(address)) {
            connection = HttpsConnection.getHttpsConnection(address + URLEncoder.encode(word, "UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + ")");
        }
        else {
            URL url = new URL(address + URLEncoder.encode(word, "UTF-8"));
            connection = (HttpURLConnection)url.openConnection();
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            connection.disconnect();
            return KeywordUtil.stringToKeywords(sb.toString());
        }
    }
}
