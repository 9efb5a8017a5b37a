/*
 * Base for the media kinds: wraps a file together with a MetaData record and exposes that record's
 * title, description, keywords, dimensions and timestamps through delegating getters and setters.
 * The constructor fills the record with defaults, so subclasses only overwrite what they can read
 * from the file. JavaFX boolean properties hold the editorial and animation flags for binding, and
 * a separate set lists keywords marked as unwanted. Keyword operations act on the record's keyword
 * set, so changes show up in export().
 */
package com.dorvevik.uploader.media;

import com.dorvevik.uploader.meta.KeywordSet;
import com.dorvevik.uploader.meta.MetaData;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.image.Image;

public abstract class AbstractMedia implements Media {

	private MetaData metaData;
	/**
	 * Kept apart from the metadata keywords: adding an entry here does not remove it from the
	 * keyword set.
	 */
	private Set<String> unwantedKeywords;
	private File file;
	/**
	 * Left null here; subclasses that can render a preview assign it.
	 */
	protected Image image;
	private SimpleBooleanProperty isEditorial;
	private SimpleBooleanProperty isAnimation;

	public AbstractMedia(File file) {

		unwantedKeywords = new HashSet<>();
		isEditorial = new SimpleBooleanProperty();
		isAnimation = new SimpleBooleanProperty();
		this.file = file;
		// Defaults are the file's name, an empty title and description, width and height 0 and an
		// empty creation date, later replaced by whatever a subclass extracts.
		metaData = new MetaData(file.getName(), "", "", new KeywordSet(Media.LIMIT_KEYWORDS));
		metaData.setW(0);
		metaData.setH(0);
		metaData.setCreationDateTime("");
	}

	public Image image() {
		return image;
	}

	public File file() {
		return file;
	}

	/**
	 * Only the file reference changes; the metadata file name keeps its old value until
	 * setFileName is called.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return file.getName();
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}

	public String getFileCanonicalPath() throws IOException {
		return file.getCanonicalPath();
	}

	/**
	 * File.length() gives 0 when the file does not exist.
	 */
	public long getFileLength() {
		return file.length();
	}
	
	/**
	 * Returns the record held in the field, so later edits through this object are visible to the
	 * caller.
	 */
	public MetaData export() {
		return metaData;
	}

	@Override
	public boolean isEditorial() {
		return isEditorial.get();
	}

	public SimpleBooleanProperty isEditorialProperty() {
		return isEditorial;
	}

	public void setIsEditorial(boolean isEditorial) {
		this.isEditorial.set(isEditorial);
	}

	@Override
	public boolean isAnimation() {
		return isAnimation.get();
	}

	public SimpleBooleanProperty isAnimationProperty() {
		return isAnimation;
	}

	public void setIsAnimation(boolean isAnimation) {
		this.isAnimation.set(isAnimation);
	}

	public void addUnwantedKeyword(String keyword) {
		unwantedKeywords.add(keyword);
	}

	public boolean isUnwantedKeyword(String keyword) {
		return unwantedKeywords.contains(keyword);
	}
	
	/**
	 * Negated form, usable as a filter predicate for dropping unwanted keywords.
	 */
	public boolean isNonUnwantedKeyword(String keyword) {
		return !unwantedKeywords.contains(keyword);
	}

	// Keywords methods :

	public int getKeywordsSize() {
		return getKeywords().size();
	}

	public boolean containsKeyword(String keyword) {
		return getKeywords().contains(keyword);
	}

	public boolean addKeyword(String keyword) {
		return getKeywords().add(keyword);
	}

	public boolean removeKeyword(String keyword) {
		return getKeywords().remove(keyword);
	}

	/**
	 * The cast assumes the record holds a KeywordSet, as the constructor sets up; a different Set
	 * passed to setKeywords would make this throw ClassCastException.
	 */
	public boolean replaceKeyword(String oldKeyword, String newKeyword) {
		return ((KeywordSet) getKeywords()).replace(oldKeyword, newKeyword);
	}

	public boolean addKeywords(Set<String> keywords) {
		return getKeywords().addAll(keywords);
	}

	public boolean isEmptyKeywords() {
		return getKeywords().isEmpty();
	}

	public boolean isNonEmptyKeywords() {
		return !getKeywords().isEmpty();
	}

	public boolean isLimitedKeywords() {
		// True only for a partly filled set: 0 keywords or 50 and more give false, while 10 gives
		// true.
		return getKeywords().size() > 0 && getKeywords().size() < Media.LIMIT_KEYWORDS;
	}

	public void clearKeywords() {
		getKeywords().clear();
	}

	public void changeIndexKeyword(int index, String keyword) {
		((KeywordSet) getKeywords()).moveTo(index, keyword);
	}

	public Set<String> keywords() {
		// Hands out a new KeywordSet built from the current keywords rather than the record's own
		// set.
		return new KeywordSet<String>(Media.LIMIT_KEYWORDS, getKeywords());
	}

	public String keywordsToString() {
		return metaData.keywordsToString();
	}

	// MetaData synchronise methods :

	public String getMetaDataFileName() {
		return metaData.getFileName();
	}

	/**
	 * Changes only the metadata's file name, not the wrapped File.
	 */
	public void setFileName(String fileName) {
		metaData.setFileName(fileName);
	}
	
	
	public String getTitle() {
		return metaData.getTitle();
	}

	public void setTitle(String title) {
		metaData.setTitle(title);
	}
	

	public String getDescription() {
		return metaData.getDescription();
	}

	public void setDescription(String description) {
		metaData.setDescription(description);
	}

	/**
	 * Protected so subclasses and the keyword helpers above reach the record's set directly.
	 */
	protected Set<String> getKeywords() {
		return metaData.getKeywords();
	}

	public void setKeywords(Set<String> keywords) {
		metaData.setKeywords(keywords);
	}

	public Integer getW() {
		return metaData.getW();
	}

	public void setW(Integer w) {
		metaData.setW(w);
	}

	public Integer getH() {
		return metaData.getH();
	}

	public void setH(Integer h) {
		metaData.setH(h);
	}

	public String getCreationDateTime() {
		return metaData.getCreationDateTime();
	}

	public void setCreationDateTime(String creationDateTime) {
		metaData.setCreationDateTime(creationDateTime);
	}
	
	public String getChangedCreationDateTime() {
		return metaData.getChangedCreationDateTime();
	}

	public void setChangedCreationDateTime(String changedCreationDateTime) {
		metaData.setChangedCreationDateTime(changedCreationDateTime);
	}
	
	public boolean isChangedCreationDateTime() {
		return metaData.isChangedCreationDateTime();
	}

	public void setIsChangedCreationDateTime(boolean isChangedCreationDateTime) {
		metaData.setIsChangedCreationDateTime(isChangedCreationDateTime);
	}
	
	public String getChangedDate() {
		return metaData.getChangedDate();
	}
	
	public String getChangedTime() {
		return metaData.getChangedTime();
	}
	
	public LocalDateTime getChangedCreationLocalDateTime() {
		return metaData.getChangedCreationLocalDateTime();
	}
	
	public String getChangedTimeWithLocal() {
		return metaData.getChangedTimeWithLocal();
	}
	
	//para modification time:
	public String getUpdateModificationDateTime() {
		return metaData.getUpdateModificationDateTime();
	}
	
	public void setUpdateModificationDateTime(String updateModificationDateTime) {
		metaData.setUpdateModificationDateTime(updateModificationDateTime);
	}
	
	public LocalDateTime getModificationLocalDateTime() {
		return metaData.getModificationLocalDateTime();
	}
	
}
