/*
 * Applies imported metadata, looked up by each item's media file name, to the matching items:
 * their title, description, keywords and editorial flag. All the work runs in one runLater block
 * on the JavaFX thread, so call() returns before any item is updated.
 */
package com.dorvevik.uploader.service.csv.imports;

import com.dorvevik.uploader.meta.MetaData;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.item.PixelItem;

import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class CsvImportService extends Service<Void> {

	private Map<String, MetaData> metaData;
	private ItemsContainer itemsContainer = ItemsContainer.getInstance();

	public CsvImportService(Map<String, MetaData> metaData) {
		this.metaData = metaData;
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Platform.runLater(() -> {
					int j = 0;
					for (PixelItem pi : itemsContainer.getAllItems()) {
						if (metaData.containsKey(pi.getAbstractMedia().getFileName())) {
							final MetaData md = metaData.get(pi.getAbstractMedia().getFileName());
							// Null fields in the imported data leave the item's current text as it
							// is.
							if (Objects.nonNull(md.getTitle())) {
								pi.getFieldTitle().setText(md.getTitle());
							}
							if (Objects.nonNull(md.getDescription())) {
								pi.getAreaDesc().setText(md.getDescription());
							}
							if (Objects.nonNull(md.getKeywords())) {
								// The keyword pane is reset to hold only the input field, and the
								// media keywords are cleared, before the imported ones are put in.
								pi.getFpKeywords().getChildren().clear();
								pi.getFpKeywords().getChildren().add(pi.getTfKeyword());
								pi.getAbstractMedia().clearKeywords();
								pi.getTfKeyword().setText(String.join(",", md.getKeywords()));
								// A synthetic Enter key press is fired on the field, holding the
								// comma-joined keywords, so its key handling runs as if the user
								// had typed them.
								pi.getTfKeyword().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
							}
							// Set on every matched item, even when its other fields are null.
							pi.setEditorial(md.isEditorial());
						}
						// Progress counts every item, whether matched or not.
						updateProgress(++j, itemsContainer.size());
					}
				});
				return null;
			}
		};
	}

}
