/*
 * Holds editable metadata for one file: name, title, description, keywords, editorial flag, size
 * and creation and modification date-time strings. keywordsToString joins the keyword set with ",
 * ". The changed creation string is split at its first space into a date part and a time part with
 * colons removed, and both date-time strings can be parsed with PixelTimes.dateTimeFormatter. Each
 * of these helpers returns null when its string is null.
 */
package com.dorvevik.uploader.meta;

import com.dorvevik.uploader.ui.statics.PixelTimes;

import java.time.LocalDateTime;
import java.util.Set;

public class MetaData {

    private String fileName;
    private String title;
    private String description;
    /**
     * Stored as the caller's set itself; both the four-argument constructor and setKeywords keep
     * the reference they are given.
     */
    private Set<String> keywords;
    private boolean isEditorial;
    private Integer w;  // image width
    private Integer h;  // image height
    private String creationDateTime;
    private String changedCreationDateTime;
    private String updateModificationDateTime;
    /**
     * Set separately from changedCreationDateTime; nothing here keeps the two in step.
     */
    private boolean isChangedCreationDateTime;

    public MetaData() {
    }

    public MetaData(String fileName, String title, String description, Set<String> keywords) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.keywords = keywords;
    }

    /**
     * Requires keywords to be set; the no-argument constructor leaves it null, and String.join
     * then throws NullPointerException.
     */
    public String keywordsToString() {
        return String.join(", ", keywords);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public boolean isEditorial() {
        return isEditorial;
    }

    public void setEditorial(boolean editorial) {
        isEditorial = editorial;
    }

    public Integer getW() {
        return w;
    }

    public void setW(Integer w) {
        this.w = w;
    }

    public Integer getH() {
        return h;
    }

    public void setH(Integer h) {
        this.h = h;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public String getChangedCreationDateTime() {
        return changedCreationDateTime;
    }

    public void setChangedCreationDateTime(String changedCreationDateTime) {
        this.changedCreationDateTime = changedCreationDateTime;
    }

    public boolean isChangedCreationDateTime() {
        return isChangedCreationDateTime;
    }

    public void setIsChangedCreationDateTime(boolean isChangedCreationDateTime) {
        this.isChangedCreationDateTime = isChangedCreationDateTime;
    }

    /**
     * Takes the text before the first space and drops colons, so "a:b:c d:e:f" gives "abc"; with
     * no space, indexOf returns -1 and substring throws.
     */
    public String getChangedDate (){
        if (changedCreationDateTime != null) {
            return changedCreationDateTime.substring(0, changedCreationDateTime.indexOf(" ")).replaceAll(":", "");
        }
        return null;
    }

    /**
     * Takes everything after the first space and drops colons, so "a:b:c d:e:f" gives "def"; with
     * no space, indexOf gives -1 and the whole string comes back without colons.
     */
    public String getChangedTime() {
        if (changedCreationDateTime != null) {
            return changedCreationDateTime.substring(changedCreationDateTime.indexOf(" ") + 1, changedCreationDateTime.length()).replaceAll(":", "");
        }
        return null;
    }

    /**
     * The string must match PixelTimes.dateTimeFormatter, or LocalDateTime.parse throws
     * DateTimeParseException.
     */
    public LocalDateTime getChangedCreationLocalDateTime() {
        if (changedCreationDateTime != null){
            return LocalDateTime.parse(changedCreationDateTime, PixelTimes.dateTimeFormatter);
        }
        return null;
    }

    /**
     * Same time part as getChangedTime with "+0000" appended, e.g. "a:b:c d:e:f" gives "def+0000".
     */
    public String getChangedTimeWithLocal(){
        if (changedCreationDateTime != null) {
            return changedCreationDateTime.substring(changedCreationDateTime.indexOf(" ") + 1, changedCreationDateTime.length())
                    .replaceAll(":", "")
                    .concat("+0000");
        }
        return null;
    }

    public String getUpdateModificationDateTime() {
        return updateModificationDateTime;
    }

    public void setUpdateModificationDateTime(String updateModificationDateTime) {
        this.updateModificationDateTime = updateModificationDateTime;
    }

    /**
     * Same parsing rule as the changed creation value, applied to updateModificationDateTime.
     */
    public LocalDateTime getModificationLocalDateTime() {
        if (updateModificationDateTime != null){
            return LocalDateTime.parse(updateModificationDateTime, PixelTimes.dateTimeFormatter);
        }
        return null;
    }
}
