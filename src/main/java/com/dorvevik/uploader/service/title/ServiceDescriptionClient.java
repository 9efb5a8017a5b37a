/*
 * HTTP client for the description service. It sends the title by GET, appended URL-encoded to the
 * description or video description URL from PixelConfig, as PickKeywordsClient does for a word,
 * and returns the reply text. The URLs are read on every call, so a request made after the service
 * links arrived uses them.
 */
package com.dorvevik.uploader.service.title;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.service.https.HttpsConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ServiceDescriptionClient {

    /**
     * Reply lines are rejoined with newline separators, so the text ends with a line break that
     * the caller strips.
     */
    public String get(String word, boolean isVideo) throws IOException {
        String address = isVideo ? PixelConfig.getInstance().getVideoDescription() : PixelConfig.getInstance().getDescription();
        String urlString = address + URLEncoder.encode(word, "UTF-8");

        HttpURLConnection connection;
        if (urlString.startsWith("https:")) {
            connection = HttpsConnection.getHttpsConnection(urlString);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + ")");
        }
        else {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            connection.disconnect();
            return sb.toString();
        }
    }
}
