/*
 * Holds the application's user settings as JavaFX observable properties, with one property object
 * per setting, so that any code can read, write, listen to or bind each value. Each setting has a
 * plain reader, a setter that writes into the property, and an accessor that returns the property
 * object itself. All three work on the same object, so a value written through one path is seen at
 * once through the others and notifies every attached listener. No defaults or persistence are
 * applied here, so until the setters are called every setting reads as false, zero or null.
 */
package com.dorvevik.uploader.configuration;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Declared final, so it cannot be subclassed. Each field is assigned only in the constructor and
 * never replaced, so a property object returned by an accessor stays the live one for the whole
 * life of this instance, and listeners or bindings on it keep working.
 */
public final class PropertyConfig {

    /**
     * Application mode
     */
    private SimpleBooleanProperty isDebug;

    /**
     * Set the default show preview images
     */
    private SimpleBooleanProperty showPreview;

    /**
     * Set preview size
     */
    private SimpleDoubleProperty previewSize;

    /**
     * Set show default preview zoom
     */
    private SimpleBooleanProperty showZoomPreview;

    /**
     * Set the default show preview video
     */
    private SimpleBooleanProperty showPreviewVideo;

    /**
     * Set the default loop video
     */
    private SimpleBooleanProperty showPreviewVideoLoop;

    /**
     * Set undo times
     */
    private SimpleIntegerProperty undoTimes;

    /**
     * Set grid view or list view
     */
    private SimpleBooleanProperty isGridView;

    /**
     * Set true or false remember/forget FTP password
     */
    private SimpleBooleanProperty ftpSavePassword;

    /**
     * Set true or false sorting keywords
     */
    private SimpleBooleanProperty sortingKeywords;

    /**
     * Set true or false check for updates
     */
    private SimpleBooleanProperty checkUpdate;

    /**
     * Set settings pane is shown
     */
    private SimpleBooleanProperty settingsPaneIsShown;

    /**
     * Set true or false spell checking
     */
    private SimpleBooleanProperty spellChecking;

    /**
     * Set true or false thesaurus service
     */
    private SimpleBooleanProperty thesaurusService;

    /**
     * This flag and the four that follow are independent booleans with no link to each other or to
     * thesaurusService; setting one changes nothing else in this class.
     */
    private SimpleBooleanProperty keywordServiceVideo;

    private SimpleBooleanProperty keywordServiceUseRecognize;

    private SimpleBooleanProperty keywordServiceUseLandmark;

    private SimpleBooleanProperty keywordServiceUseWeb;

    private SimpleBooleanProperty keywordServiceUseThesaurus;

    /**
     * Set true or false show CSV export window
     */
    private SimpleBooleanProperty showCsvExportWindow;

    /**
     * Set true or false save before upload
     */
    private SimpleBooleanProperty saveBeforeUpload;

    /**
     * Set true or false save state
     */
    private SimpleBooleanProperty saveState;

    /**
     * Set the color theme
     */
    private SimpleStringProperty colorTheme;

    /**
     * Set true or false metadata cleaning
     */
    private SimpleBooleanProperty clearMetadata;

    /**
     * Set true or false metadata EXIF cleaning
     */
    private SimpleBooleanProperty clearMetadataExif;

    /**
     * Set true or false metadata IPTC cleaning
     */
    private SimpleBooleanProperty clearMetadataIptc;

    /**
     * Set true or false XMP metadata
     */
    private SimpleBooleanProperty clearMetadataXmp;

    /**
     * Set number of FTP connections
     */
    private SimpleIntegerProperty ftpNumberConnections;

    /**
     * Set true or false FTP progress in percent
     */
    private SimpleBooleanProperty ftpPercentageProgress;

    /**
     * Set FTP connection speed
     */
    private SimpleDoubleProperty ftpSpeed;

    /**
     * Total uploaded files
     */
    private SimpleIntegerProperty countUploaded;


    /**
     * Default price video
     */
    private SimpleIntegerProperty defaultPriceVideo;

    /**
     * Default price 4k video
     */
    private SimpleIntegerProperty defaultPrice4KVideo;

    /**
     * Sort keywords
     */
    private SimpleBooleanProperty sortKeywords;


    /**
     * Every property is built with its no-argument constructor, so the starting values are the
     * JavaFX defaults: false for booleans, 0 for integers, 0.0 for doubles and null for the
     * string. For example, right after construction getFtpNumberConnections() returns 0 and
     * getColorTheme() returns null. Any other starting value has to be set after the object is
     * created.
     */
    public PropertyConfig() {
        this.isDebug = new SimpleBooleanProperty();
        this.showPreview = new SimpleBooleanProperty();
        this.previewSize = new SimpleDoubleProperty();
        this.showZoomPreview = new SimpleBooleanProperty();
        this.showPreviewVideo = new SimpleBooleanProperty();
        this.showPreviewVideoLoop = new SimpleBooleanProperty();
        this.undoTimes = new SimpleIntegerProperty();
        this.isGridView = new SimpleBooleanProperty();
        this.ftpSavePassword = new SimpleBooleanProperty();
        this.sortingKeywords = new SimpleBooleanProperty();
        this.checkUpdate = new SimpleBooleanProperty();
        this.settingsPaneIsShown = new SimpleBooleanProperty();
        this.spellChecking = new SimpleBooleanProperty();
        this.thesaurusService = new SimpleBooleanProperty();
        this.keywordServiceVideo = new SimpleBooleanProperty();
        this.keywordServiceUseRecognize = new SimpleBooleanProperty();
        this.keywordServiceUseLandmark = new SimpleBooleanProperty();
        this.keywordServiceUseWeb =new SimpleBooleanProperty();
        this.keywordServiceUseThesaurus = new SimpleBooleanProperty();
        this.showCsvExportWindow = new SimpleBooleanProperty();
        this.saveBeforeUpload = new SimpleBooleanProperty();
        this.saveState = new SimpleBooleanProperty();
        this.colorTheme = new SimpleStringProperty();
        this.clearMetadata = new SimpleBooleanProperty();
        this.clearMetadataExif = new SimpleBooleanProperty();
        this.clearMetadataIptc = new SimpleBooleanProperty();
        this.clearMetadataXmp = new SimpleBooleanProperty();
        this.ftpNumberConnections = new SimpleIntegerProperty();
        this.ftpPercentageProgress = new SimpleBooleanProperty();
        this.ftpSpeed = new SimpleDoubleProperty();
        this.countUploaded = new SimpleIntegerProperty();
        this.defaultPriceVideo = new SimpleIntegerProperty();
        this.defaultPrice4KVideo = new SimpleIntegerProperty();
        this.sortKeywords = new SimpleBooleanProperty();
    }

    // isDebugProperty
    public boolean isIsDebug() { return isDebug.get(); }
    /**
     * Returns the stored property object itself, not its current value, so a caller can attach
     * listeners to it or bind a control to it. Every ...Property() accessor in this class follows
     * this pattern.
     */
    public SimpleBooleanProperty isDebugProperty() { return isDebug; }
    /**
     * Writes through the property's set method. When the new value equals the current one, no
     * change event fires. If the property has been bound to another observable with bind(), the
     * call throws a RuntimeException instead of storing the value. Listeners run synchronously on
     * the thread that calls the setter.
     */
    public void setIsDebug(boolean isDebug) { this.isDebug.set(isDebug); }

    // isGridViewProperty
    public boolean isIsGridView() { return isGridView.get(); }
    public SimpleBooleanProperty isGridViewProperty() { return isGridView; }
    public void setIsGridView(boolean isGridView) { this.isGridView.set(isGridView); }

    // showPreviewProperty
    public boolean isShowPreview() { return showPreview.get(); }
    public SimpleBooleanProperty showPreviewProperty() { return showPreview; }
    public void setShowPreview(boolean showPreview) { this.showPreview.set(showPreview); }

    // showZoomPreviewProperty
    public boolean isShowZoomPreview() { return showZoomPreview.get(); }
    public SimpleBooleanProperty showZoomPreviewProperty() { return showZoomPreview; }
    public void setShowZoomPreview(boolean showZoomPreview) { this.showZoomPreview.set(showZoomPreview); }

    // showPreviewVideoProperty
    public boolean isShowPreviewVideo() { return showPreviewVideo.get(); }
    public SimpleBooleanProperty showPreviewVideoProperty() { return showPreviewVideo; }
    public void setShowPreviewVideo(boolean showPreviewVideo) { this.showPreviewVideo.set(showPreviewVideo); }

    // showPreviewVideoLoopProperty
    public boolean isShowPreviewVideoLoop() { return showPreviewVideoLoop.get(); }
    public SimpleBooleanProperty showPreviewVideoLoopProperty() { return showPreviewVideoLoop; }
    public void setShowPreviewVideoLoop(boolean showPreviewVideoLoop) { this.showPreviewVideoLoop.set(showPreviewVideoLoop); }

    // ftpSavePasswordProperty
    public boolean isFtpSavePassword() { return ftpSavePassword.get(); }
    /**
     * Only this yes/no choice is held here; this class stores no password text.
     */
    public SimpleBooleanProperty ftpSavePasswordProperty() { return ftpSavePassword; }
    public void setFtpSavePassword(boolean ftpSavePassword) { this.ftpSavePassword.set(ftpSavePassword); }

    // sortingKeywords
    public boolean isSortingKeywords() { return sortingKeywords.get(); }
    /**
     * sortingKeywords and sortKeywords are two separate properties. Writing one leaves the other
     * unchanged, so code that reads the sort choice must use the same property its writer uses.
     */
    public SimpleBooleanProperty sortingKeywordsProperty() { return sortingKeywords; }
    public void setSortingKeywords(boolean sortingKeywords) { this.sortingKeywords.set(sortingKeywords); }

    // check-update
    public boolean isCheckUpdate() { return checkUpdate.get(); }
    public SimpleBooleanProperty checkUpdateProperty() { return checkUpdate; }
    public void setCheckUpdate(boolean checkUpdate) { this.checkUpdate.set(checkUpdate); }

    // color-theme
    public String getColorTheme() { return colorTheme.get(); }
    /**
     * Holds null until set. The setter accepts any string, including null, and checks it against
     * no list of themes.
     */
    public SimpleStringProperty colorThemeProperty() { return colorTheme;  }
    public void setColorTheme(String colorTheme) { this.colorTheme.set(colorTheme); }

    // show-settings-pane
    public boolean isSettingsPaneIsShown() { return settingsPaneIsShown.get(); }
    public SimpleBooleanProperty settingsPaneIsShownProperty() { return settingsPaneIsShown; }
    public void setSettingsPaneIsShown(boolean settingsPaneIsShown) { this.settingsPaneIsShown.set(settingsPaneIsShown); }

    // ftpNumberConnections
    public int getFtpNumberConnections() { return ftpNumberConnections.get(); }
    /**
     * Accepts any int, including 0 or negative values, because no range is enforced here. Code
     * that uses this as a number of FTP connections has to check the value itself.
     */
    public SimpleIntegerProperty ftpNumberConnectionsProperty() { return ftpNumberConnections; }
    public void setFtpNumberConnections(int ftpNumberConnections) { this.ftpNumberConnections.set(ftpNumberConnections); }

    // ftpSpeed
    public double getFtpSpeed() { return ftpSpeed.get(); }
    public SimpleDoubleProperty ftpSpeedProperty() { return ftpSpeed; }
    /**
     * Any double is stored as given, with no lower or upper bound applied.
     */
    public void setFtpSpeed(double ftpSpeed) { this.ftpSpeed.set(ftpSpeed); }

    // previewSize
    public double getPreviewSize() { return previewSize.get(); }
    public SimpleDoubleProperty previewSizeProperty() { return previewSize; }
    /**
     * Stored without a range check, so 0.0 (the starting value) or a negative size is kept as is.
     */
    public void setPreviewSize(double previewSize) { this.previewSize.set(previewSize); }

    // saveBeforeUpload
    public boolean isSaveBeforeUpload() { return saveBeforeUpload.get(); }
    public SimpleBooleanProperty saveBeforeUploadProperty() { return saveBeforeUpload; }
    public void setSaveBeforeUpload(boolean saveBeforeUpload) { this.saveBeforeUpload.set(saveBeforeUpload); }

    // clearMetadataExif
    public boolean isClearMetadataExif() { return clearMetadataExif.get(); }
    public SimpleBooleanProperty clearMetadataExifProperty() { return clearMetadataExif; }
    public void setClearMetadataExif(boolean clearMetadataExif) { this.clearMetadataExif.set(clearMetadataExif); }

    // clearMetadataIptc
    public boolean isClearMetadataIptc() { return clearMetadataIptc.get(); }
    public SimpleBooleanProperty clearMetadataIptcProperty() { return clearMetadataIptc; }
    public void setClearMetadataIptc(boolean clearMetadataIptc) { this.clearMetadataIptc.set(clearMetadataIptc); }

    // clearMetadataXmp
    public boolean isClearMetadataXmp() { return clearMetadataXmp.get(); }
    public SimpleBooleanProperty clearMetadataXmpProperty() { return clearMetadataXmp; }
    public void setClearMetadataXmp(boolean clearMetadataXmp) { this.clearMetadataXmp.set(clearMetadataXmp); }

    // clearMetadata
    public boolean isClearMetadata() { return clearMetadata.get(); }
    /**
     * This flag is separate from the EXIF, IPTC and XMP flags above. Setting it does not change
     * those three, and setting them does not change this one.
     */
    public SimpleBooleanProperty clearMetadataProperty() { return clearMetadata; }
    public void setClearMetadata(boolean clearMetadata) { this.clearMetadata.set(clearMetadata); }

    // spellChecking
    public boolean isSpellChecking() { return spellChecking.get(); }
    public SimpleBooleanProperty spellCheckingProperty() { return spellChecking; }
    public void setSpellChecking(boolean spellChecking) { this.spellChecking.set(spellChecking); }

    // thesaurusService
    public boolean isThesaurusService() { return thesaurusService.get(); }
    /**
     * Independent of keywordServiceUseThesaurus; the two thesaurus flags are stored and changed
     * separately.
     */
    public SimpleBooleanProperty thesaurusServiceProperty() { return thesaurusService; }
    public void setThesaurusService(boolean thesaurusService) { this.thesaurusService.set(thesaurusService); }

    // keywordServiceUseThesaurus
    public boolean isKeywordServiceUseThesaurus() { return keywordServiceUseThesaurus.get(); }

    // keywordServiceVideo
    public boolean isKeywordServiceVideo() { return keywordServiceVideo.get(); }
    public SimpleBooleanProperty keywordServiceVideoProperty() { return keywordServiceVideo; }
    public void setKeywordServiceVideo(boolean keywordServiceVideo) { this.keywordServiceVideo.set(keywordServiceVideo); }

    // keywordServiceUseRecognize
    public boolean isKeywordServiceUseRecognize() { return keywordServiceUseRecognize.get(); }
    public SimpleBooleanProperty keywordServiceUseRecognizeProperty() { return keywordServiceUseRecognize; }
    public void setKeywordServiceUseRecognize(boolean keywordServiceUseRecognize) { this.keywordServiceUseRecognize.set(keywordServiceUseRecognize); }

    // keywordServiceUseLandmark
    public boolean isKeywordServiceUseLandmark() { return keywordServiceUseLandmark.get(); }
    public SimpleBooleanProperty keywordServiceUseLandmarkProperty() { return keywordServiceUseLandmark; }
    public void setKeywordServiceUseLandmark(boolean keywordServiceUseLandmark) { this.keywordServiceUseLandmark.set(keywordServiceUseLandmark); }

    // keywordServiceUseWeb
    public boolean isKeywordServiceUseWeb() { return keywordServiceUseWeb.get(); }
    public SimpleBooleanProperty keywordServiceUseWebProperty() { return keywordServiceUseWeb; }
    public void setKeywordServiceUseWeb(boolean keywordServiceUseWeb) { this.keywordServiceUseWeb.set(keywordServiceUseWeb); }

    // keywordServiceUseThesaurus
    public boolean getKeywordServiceUseThesaurus() { return keywordServiceUseThesaurus.get(); }
    /**
     * This flag has two plain readers, isKeywordServiceUseThesaurus and
     * getKeywordServiceUseThesaurus. Both read the same property, so they always return the same
     * value.
     */
    public SimpleBooleanProperty keywordServiceUseThesaurusProperty() { return keywordServiceUseThesaurus; }
    public void setKeywordServiceUseThesaurus(boolean keywordServiceUseThesaurus) { this.keywordServiceUseThesaurus.set(keywordServiceUseThesaurus); }

    // ftpPercentageProgress
    public boolean isFtpPercentageProgress() { return ftpPercentageProgress.get(); }
    public SimpleBooleanProperty ftpPercentageProgressProperty() { return ftpPercentageProgress; }
    public void setFtpPercentageProgress(boolean ftpPercentageProgress) { this.ftpPercentageProgress.set(ftpPercentageProgress); }

    // saveState
    public boolean isSaveState() { return saveState.get(); }
    public SimpleBooleanProperty saveStateProperty() { return saveState; }
    /**
     * Like the other flags, this reads false until set. Its setter fires change listeners only
     * when the value actually flips.
     */
    public void setSaveState(boolean saveState) { this.saveState.set(saveState); }

    // countUploaded
    public int getCountUploaded() { return countUploaded.get(); }
    public SimpleIntegerProperty countUploadedProperty() { return countUploaded; }
    /**
     * Stored as a plain int with no bound check. Incrementing with
     * setCountUploaded(getCountUploaded() + 1) when the count is 2147483647 wraps it to
     * -2147483648.
     */
    public void setCountUploaded(int countUploaded) { this.countUploaded.set(countUploaded); }

    // defaultPriceVideo
    public double getDefaultPriceVideo() { return defaultPriceVideo.get(); }
    /**
     * The value is held in an integer property, but the plain getter above returns double. A
     * stored 5 reads back as 5.0 from getDefaultPriceVideo() but as 5 from
     * defaultPriceVideoProperty().get(), and the setter accepts only an int.
     */
    public SimpleIntegerProperty defaultPriceVideoProperty() { return defaultPriceVideo; }
    public void setDefaultPriceVideo(int defaultPriceVideo) { this.defaultPriceVideo.set(defaultPriceVideo); }

    // defaultPrice4KVideo
    public double getDefaultPrice4KVideo() { return defaultPrice4KVideo.get(); }
    /**
     * Works the same way as the video price: an integer property, a getter that widens the value
     * to double, and a setter that takes only an int, so fractional prices cannot be stored.
     */
    public SimpleIntegerProperty defaultPrice4KVideoProperty() { return defaultPrice4KVideo; }
    public void setDefaultPrice4KVideo(int defaultPrice4KVideo) { this.defaultPrice4KVideo.set(defaultPrice4KVideo); }

    // sort-keywords
    public boolean isSortKeywords() { return sortKeywords.get(); }
    /**
     * A separate property from sortingKeywords. Binding or listening to this one does not track
     * changes made through setSortingKeywords.
     */
    public SimpleBooleanProperty sortKeywordsProperty() { return sortKeywords; }
    public void setSortKeywords(boolean sortKeywords) { this.sortKeywords.set(sortKeywords); }

    // showCsvExportWindow
    public boolean isShowCsvExportWindow() { return showCsvExportWindow.get(); }
    public SimpleBooleanProperty showCsvExportWindowProperty() { return showCsvExportWindow; }
    /**
     * Like every setter here, this throws instead of storing the value if the property is bound,
     * and otherwise notifies listeners only when the value changes.
     */
    public void setShowCsvExportWindow(boolean showCsvExportWindow) { this.showCsvExportWindow.set(showCsvExportWindow); }

}
