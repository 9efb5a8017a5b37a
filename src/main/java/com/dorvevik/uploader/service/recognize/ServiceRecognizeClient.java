/*
 * HTTP client for the recognition service. It posts the image file's bytes as the request body to
 * the keyword service URL from PixelConfig, with the four feature flags as query parameters, and
 * turns the comma-separated reply into keywords with KeywordUtil. The URL is read on every call,
 * so a request made after the service links arrived uses them.
 */
package com.dorvevik.uploader.service.recognize;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.meta.KeywordUtil;
import com.dorvevik.uploader.service.https.HttpsConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public final class ServiceRecognizeClient {

    /**
     * The flags go out as, for example, "?thesaurus=false&label=true&landmark=false&web=false".
     * A reply other than 2xx throws from getInputStream and so fails the calling task.
     */
    public Set<String> post(File file, boolean useThesaurus, boolean useLabel, boolean useLandmark, boolean useWebEntities) throws IOException {
        String urlString = PixelConfig.getInstance().getKeywordServiceUrl()
                + "?thesaurus=" + useThesaurus
                + "&label=" + useLabel
                + "&landmark=" + useLandmark
                + "&web=" + useWebEntities;

        HttpURLConnection connection;
        if (urlString.startsWith("https:")) {
            connection = HttpsConnection.getHttpsConnection(urlString);
        }
        else {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
        }
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");

        try (OutputStream os = connection.getOutputStream()) {
            Files.copy(file.toPath(), os);
        }
        try (InputStream is = connection.getInputStream()) {
            String result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            connection.disconnect();
            return KeywordUtil.stringToKeywords(result);
        }
    }
}
