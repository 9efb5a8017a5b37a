package com.dorvevik.uploader.service;

import com.dorvevik.uploader.ui.item.PixelImage;

import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Saves all items in a background task, one after the other, and updates the
 * progress after each saved item.
 */
public class ServiceSavePixelItems extends Service<Integer> {

	private List<PixelImage> pixelItems;

	public ServiceSavePixelItems(List<PixelImage> pixelItems) {
		this.pixelItems = pixelItems;
	}

	@Override
	protected Task<Integer> createTask() {
		return new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				int i = 0;
				for (PixelImage pi : pixelItems) {
					// Runs on the worker thread, so the item's pane is updated through the FX
					// thread; progress is counted in saved items against the list size, e.g. 2 of
					// 5 gives 0.4.
					pi.save();
					Platform.runLater(() -> pi.setColorSelectPaneSaved());
					updateProgress(++i, pixelItems.size());
				}
				// The count of items saved, which equals the list size whenever no save throws; a
				// throwing save fails the task and stops the loop.
				return i;
			}
		};
	}

}
