/*
 * Restartable JavaFX Service that fetches the service-links document: a JSON object mapping a
 * service name (recognize, thesaurus, update, video, desc, "video desc") to its URL. The main URL
 * is tried first; when it fails for any reason the reserve URL is tried, and its failure fails
 * the task.
 */
package com.dorvevik.uploader.service.links;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ServiceLinks extends Service<Map<String, String>> {

    private String url;
    private String reserveUrl;

    public ServiceLinks(String url, String reserveUrl) {
        this.url = url;
        this.reserveUrl = reserveUrl;
    }

    @Override
    protected Task<Map<String, String>> createTask() {
        return new Task<>() {
            @Override
            protected Map<String, String> call() throws IOException {
                try {
                    return load(url);
                } catch (Exception e) {
                    return load(reserveUrl);
                }
            }
        };
    }

    /**
     * http and https URLs both work; an https server must be trusted by the JVM's trust store.
     */
    private Map<String, String> load(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, String>>() {});
        }
    }
}
