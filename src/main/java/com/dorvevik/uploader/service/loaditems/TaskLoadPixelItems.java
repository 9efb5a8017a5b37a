/*
 * Turns a list of files into PixelItem UI nodes on a JavaFX background task. Each created item is
 * registered in the shared ItemsContainer, and its delete button is wired to remove it from both
 * the container and the selection. Files are handled in list order, and progress is reported per
 * file. A failure on one file is logged and skipped instead of failing the whole task.
 */
package com.dorvevik.uploader.service.loaditems;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.item.CreateItem;
import com.dorvevik.uploader.ui.item.PixelExtension;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javafx.concurrent.Task;
import javafx.scene.layout.AnchorPane;

public class TaskLoadPixelItems extends Task<List<PixelItem>> {

    private List<File> files;
    private AnchorPane root;

    public TaskLoadPixelItems(List<File> files, AnchorPane root) {
        this.files = files;
        this.root = root;
    }

    @Override
    protected List<PixelItem> call() throws Exception {
        List<PixelItem> result = new ArrayList<>();
        // Counts the files handed to the pipeline so far. Together with count it drives the
        // progress bar; for example, the third of four files reports 3/4.
        AtomicInteger progress = new AtomicInteger();
        int count = files.size();

        // The stream is sequential and lazy, so each file is peeked, submitted and joined before
        // the next one is pulled. Items are therefore built one at a time on the common pool, not
        // in parallel, and progress moves forward just before a file's work starts.
        files.stream()
                .peek(f-> updateProgress(progress.incrementAndGet(), count))
                .map(f-> CompletableFuture.supplyAsync(() -> {
                    try {
                        String ext = Utils.getExtension(f.getName());
                        PixelItem pi = CreateItem.createItem(f, root, PixelExtension.forPixelType(ext));
                        if (Objects.nonNull(pi)) {
                            pi.getBtnDelete().setOnAction(event -> {
                                ItemsContainer.getInstance().remove(pi);
                                ItemsContainer.getInstance().selectionRemove(pi);
                            });
                            ItemsContainer.getInstance().add(pi);
                            result.add(pi);
                        }
                        return pi;

                    } catch (Exception e) {
                        PixelConfig.logger.log(Level.WARNING, e.getMessage());
                    }
                    return null;
                }))
                .forEach(CompletableFuture::join);

        return result;
    }

}
