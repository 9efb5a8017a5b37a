/*
 * Singleton that holds the observable list of items, a filtered view of it that can be bound into
 * UI nodes, and the list of selected items. Changes to the items and to the selection are posted
 * with Platform.runLater, so they take effect on the JavaFX thread after the call returns, while
 * the size and query methods read the lists at once. Filtering runs as a Task on a small executor;
 * that Task posts the predicate change, and on success the selected items that are no longer
 * visible are deselected. The save, upload and delete collections are built from the selection and
 * leave out items that are uploading.
 */
package com.dorvevik.uploader.service.container;

import com.dorvevik.uploader.media.AbstractMedia;
import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.meta.MetaData;
import com.dorvevik.uploader.service.TaskServices;
import com.dorvevik.uploader.ui.item.PixelImage;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.item.PixelWrong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.scene.Node;

/**
 * This class maintains the list of items. This class also holds the
 * selected items collection.
 */
public class ItemsContainer {

	private ObservableList<PixelItem> items = FXCollections.observableArrayList();
	/**
	 * With no predicate set yet, the filtered view shows every item; the wildcard type is why the
	 * filtered getters cast back to PixelItem.
	 */
	private FilteredList<? extends Node> filteredItems = new FilteredList<>(items);
	private ObservableList<PixelItem> selectedItems = FXCollections.observableArrayList();
	/**
	 * Written only inside runLater blocks, so it tracks the last item queued for selection or
	 * deselection on the JavaFX thread.
	 */
	private PixelItem lastUpdated;

	private static ItemsContainer instance = null;

	private ItemsContainer() {
	}

	public static ItemsContainer getInstance() {
		if (instance == null) {
			instance = new ItemsContainer();
		}
		return instance;
	}

	/**
	 * The lock only orders the posting; the item is added later on the JavaFX thread, so size()
	 * called right after may not count it yet.
	 */
	public synchronized void add(PixelItem item) {
		Platform.runLater(() -> items.add(item));
	}

	public synchronized void remove(PixelItem item) {
		Platform.runLater(() -> items.remove(item));
	}

	public int size() {
		return items.size();
	}

	public List<PixelItem> getAllItems() {
		// Returns a snapshot copy, so callers may change it without touching the observable list.
		return isEmpty() ? new ArrayList<>() : new ArrayList<>(items);
	}

	public long countInUploading() {
		return items.stream().filter(PixelItem::isUploading).count();
	}

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public boolean someoneIsUploading() {
		return items.stream().anyMatch(PixelItem::isUploading);
	}

	public void addListener(ListChangeListener<PixelItem> listener) {
		items.addListener(listener);
	}

	/**
	 * The target list is kept equal to the filtered view, so changing the predicate adds or
	 * removes nodes there.
	 */
	public void bindFilteredContent(ObservableList<Node> nodes) {
		Bindings.bindContent(nodes, filteredItems);
	}

	public int filteredIndexOf(Object item) {
		return filteredItems.indexOf(item);
	}

	@SuppressWarnings("unchecked")
	public List<PixelItem> filteredSubList(int from, int to) {
		return (List<PixelItem>) filteredItems.subList(from, to);
	}

	public int filteredSize() {
		return filteredItems.size();
	}

	public PixelItem filteredGet(int index) {
		return (PixelItem) filteredItems.get(index);
	}

	/**
	 * The Task is returned unstarted and must be passed to filter() to run.
	 */
	public FilterItems addFilter(ObservableSet<String> filters, Map<String, Predicate<Node>> predicates) {
		return new FilterItems(filters, predicates);
	}

	/**
	 * A new executor is made for each call; shutdown right after submit lets the queued task
	 * finish and then frees its threads.
	 */
	public void filter(FilterItems filterPixelItems) {
		ExecutorService executorService = TaskServices.newFixedThreadExecutor(4);
		// Once filtered, deselect the selected items that are no longer visible
		filterPixelItems.setOnSucceeded(event -> {
			// runLater runs its runnables in the order they are posted: the predicate update from
			// FilterItems is queued before the success event, so this pass sees the new filter.
			Platform.runLater(() -> {
				Iterator<PixelItem> iter = selectionIterator();
				while (iter.hasNext()) {
					PixelItem pi = iter.next();
					if (!filteredItems.contains(pi) && pi.isSelected()) {
						// Removing through the iterator changes selectedItems directly, so
						// lastUpdated is left as it was.
						iter.remove();
						pi.setSelected(false);
					}
				}
			});
		});
		executorService.submit(filterPixelItems);
		executorService.shutdown();
	}

	public synchronized void selectionAdd(PixelItem item) {
		Platform.runLater(() -> {
			lastUpdated = item;
			selectedItems.add(item);
		});
	}

	public synchronized void selectionRemove(PixelItem item) {
		Platform.runLater(() -> {
			lastUpdated = item;
			selectedItems.remove(item);
		});
	}

	public int selectionSize() {
		return selectedItems.size();
	}

	public boolean selectionIsEmpty() {
		return selectedItems.size() == 0;
	}

	public PixelItem selectionGetLastUpdated() {
		return lastUpdated;
	}

	public List<PixelItem> selectionGetAll() {
		return selectionIsEmpty() ? new ArrayList<>() : new ArrayList<>(selectedItems);
	}

	public Iterator<PixelItem> selectionIterator() {
		return selectedItems.listIterator();
	}

	/**
	 * Sets the flag only on items in the filtered view; selectedItems is not changed here
	 * directly.
	 */
	public void selectionClear() {
		for (int i = 0; i < filteredSize(); i++) {
			filteredGet(i).isSelectedProperty().set(false);
		}
	}

	public List<PixelImage> selectedCollectionToSave() {
		return selectedItems.stream().filter(i -> !i.isUploading()).filter(PixelImage.class::isInstance).map(PixelImage.class::cast).collect(Collectors.toList());
	}

	public List<PixelItem> selectedCollectionToUpload() {
		// Items of type PixelWrong are left out as well as those already uploading.
		return selectedItems.stream().filter(item -> !(item instanceof PixelWrong) && !item.isUploading()).collect(Collectors.toList());
	}

	public List<PixelItem> selectedCollectionToDelete() {
		return selectedItems.stream().filter(item -> !item.isUploading()).collect(Collectors.toList());
	}

	public void selectedAddListener(ListChangeListener<PixelItem> listener) {
		selectedItems.addListener(listener);
	}

	public List<Media> getSelectedMedia() {
		return selectedItems.stream().map(PixelItem::getAbstractMedia).collect(Collectors.toList());
	}

	public List<MetaData> getSelectedMetaData() {
		return selectedItems.stream().map(PixelItem::getAbstractMedia).map(AbstractMedia::export).collect(Collectors.toList());
	}

	public List<Media> getAllMedia() {
		return isEmpty() ? new ArrayList<>() : getAllItems().stream().map(PixelItem::getAbstractMedia).collect(Collectors.toList());
	}

	private class FilterItems extends Task<Boolean> {

		private ObservableSet<String> filters;
		private Map<String, Predicate<Node>> predicates;

		public FilterItems(ObservableSet<String> filters, Map<String, Predicate<Node>> predicates) {
			this.filters = filters;
			this.predicates = predicates;
		}

		@Override
		protected Boolean call() {
			Platform.runLater(() -> {
				List<Predicate<Node>> activePredicates = filters.stream().map(f -> predicates.get(f)).collect(Collectors.toList());
				// allMatch over an empty list is true, so when no filter is active every item is
				// shown; each active filter name must have an entry in the predicates map.
				filteredItems.setPredicate(t -> activePredicates.parallelStream().allMatch(p -> p.test(t)));
			});
			return true;
		}
	}

}
