/*
 * Restartable JavaFX Service that fetches a description string for one word from
 * ServiceDescriptionClient. It uses the video endpoint when the media type is VIDEO.
 */
package com.dorvevik.uploader.service.title;

import com.dorvevik.uploader.media.MediaType;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ServiceDescription extends Service<String> {

    private String word;
    private MediaType mediaType;

    public ServiceDescription(String word, MediaType mediaType){
        this.word = word;
        this.mediaType = mediaType;
    }

    @Override
    protected Task<String> createTask() {
        // Each run makes a new client, with the word and media type fixed at construction. Any
        // network or TLS exception from get fails the task.
        return new Task<>() {
            @Override
            protected String call() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
                ServiceDescriptionClient client = new ServiceDescriptionClient();
                return client.get(word, mediaType==MediaType.VIDEO);
            }
        };
    }
}
