/*
 * Wraps one recognition request as a restartable JavaFX Service. Each run builds a fresh task that
 * posts the configured file with its four feature flags through ServiceRecognizeClient and yields
 * the returned keyword set.
 */
package com.dorvevik.uploader.service.recognize;

import java.io.File;
import java.util.Set;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ServiceRecognize extends Service<Set<String>> {

    private File file;
    private boolean useThesaurus;
    private boolean useLabel;
    private boolean useLandmark;
    private boolean useWebEntities;

    @SuppressWarnings("WeakerAccess")
    public ServiceRecognize(File file, boolean useThesaurus, boolean useLabel, boolean useLandmark, boolean useWebEntities){
        this.file = file;
        this.useThesaurus = useThesaurus;
        this.useLabel = useLabel;
        this.useLandmark = useLandmark;
        this.useWebEntities = useWebEntities;
    }

    @Override
    protected Task<Set<String>> createTask() {
        // A new client is made per run, and the fields are fixed at construction, so a restart
        // repeats the same request. Exceptions from post fail the task.
        return new Task<>() {
            @Override
            protected Set<String> call() throws Exception {
                ServiceRecognizeClient client = new ServiceRecognizeClient();
                return client.post(file, useThesaurus, useLabel, useLandmark, useWebEntities);
            }
        };
    }
}
