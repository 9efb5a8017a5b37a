/*
 * JavaFX task that expands a set of words into related keywords through PickKeywordsClient, using
 * the video endpoints when the media type is VIDEO. Results from all requests are merged into one
 * insertion-ordered set. A keyword returned for several words therefore appears once, at its first
 * position.
 */
package com.dorvevik.uploader.service.thesaurus;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.MediaType;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class TaskPickKeywords extends Task<Set<String>> {

    private Set<String> words;
    private MediaType mediaType;
    private boolean isUpdate;
    private Thread th;
    private boolean isStopped;

    public TaskPickKeywords(Set<String> words, MediaType mediaType, boolean isUpdate){
        this.words = words;
        this.mediaType = mediaType;
        this.isUpdate = isUpdate;
    }

    @Override
    protected Set<String> call() throws Exception {
        Set<String> result = new LinkedHashSet<>();
        PickKeywordsClient client = new PickKeywordsClient();

        // Update mode always calls the update endpoint once per word, whatever the size of the
        // set.
        if (isUpdate) {
            for (String w : words) {
                result.addAll(client.update(w, mediaType == MediaType.VIDEO));
            }
        } else {
            // Larger sets are sent in one request, smaller ones word by word
            if (words.size() > 5) {
                // For example, six words go out as one POST, while five would make five separate
                // GET requests.
                result.addAll(client.post(words, mediaType == MediaType.VIDEO));
            }
            else {
                for (String w : words) {
                    result.addAll(client.get(w, mediaType == MediaType.VIDEO));
                }
            }
        }

        return result;
    }

    private void fakeProgressStart(){
        th = new Thread(()->{
            int progress = 0;
            try {
                while( !isStopped ){
                    if (progress >=100)
                        progress=0;
                    else
                        progress+=10;
                    updateProgress(progress, 100L);
                    Thread.sleep(1000L);
                }
            }
            catch (InterruptedException e){
                PixelConfig.logger.log(Level.INFO, e.getMessage());
            }
        });
        if ( !th.isAlive() )
            th.start();
    }

    /**
     * Sets the stop flag and interrupts the thread so its one-second sleep ends early. th is
     * cleared so that a later start creates a new thread.
     */
    public void fakeProgressStop(){
        if (th!=null && th.isAlive()){
            isStopped = true;
            th.interrupt();
        }
        th = null;
    }
}
