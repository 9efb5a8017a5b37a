/*
 * Holds the uploader's persisted settings in one process-wide object: a user properties file in
 * the home directory, a bundled default properties file on the classpath, and a JSON file of CSV
 * export templates. At construction the bundled defaults are read, the user file is created from
 * them if absent, and then the host id, UI preferences, endpoint URLs, agencies and CSV templates
 * are loaded in that order. UI preferences are exposed as JavaFX properties whose listeners write
 * the changed key, save the whole file and reload it. Agency entries are flattened into keys with
 * a numeric suffix, such as AgencyName_3, with passwords stored through ProtectedRecord. Remote
 * service URLs arrive later through an asynchronous ServiceLinks lookup.
 */
package com.dorvevik.uploader.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorvevik.uploader.configuration.encryption.ProtectedRecord;
import com.dorvevik.uploader.csv.CsvBind;
import com.dorvevik.uploader.csv.CsvField;
import com.dorvevik.uploader.csv.CsvTemplate;
import com.dorvevik.uploader.csv.CsvTemplates;
import com.dorvevik.uploader.exception.Exceptions;
import com.dorvevik.uploader.service.links.ServiceLinks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Singleton reached through getInstance; every mutator writes to the shared static Properties and
 * rewrites the user file, so all callers see one state.
 */
@SuppressWarnings("CanBeFinal")
public final class PixelConfig {

    /**
     * Shared logger; every caught IOException or parse failure in this class is logged at INFO or
     * WARNING and then swallowed.
     */
    public static Logger logger = PixelLogger.getLogger("Pixel");
    /**
     * User properties file under the home directory; saveConfig overwrites it whole, and
     * reloadConfig reads it back into config.
     */
    private static Path configLocation = Paths.get(PixelConfigProperty.HOME_DIR, PixelConfigProperty.CONFIG_DIR, PixelConfigProperty.CONFIG_FILE);
    /**
     * User copy of the CSV templates, seeded from the bundled csv2.json on first use.
     */
    private static Path csvConfigLocation = Paths.get(PixelConfigProperty.HOME_DIR, PixelConfigProperty.CONFIG_DIR, PixelConfigProperty.CSV_FILE);
    /**
     * Live user settings; getters read it and every setter writes it, then persists via
     * saveConfig.
     */
    private static Properties config = new Properties();
    /**
     * Bundled defaults, read only; source of the current version, CsvVersion, release-note URL and
     * the endpoint URLs that loadEndpoints enforces.
     */
    private static Properties configDefault = new Properties();
    /**
     * Static, yet assigned through the instance method setMainStage; nothing here reads it.
     */
    public static Stage mainStage;
    /**
     * Stream field of the constructor, closed in its finally block; reloadConfig, which runs
     * while it is open, uses a stream of its own.
     */
    private InputStream input = null;
    /**
     * LinkedHashSet keeps agencies in the order loadAgencies adds them, which follows the
     * ascending ids from getAgencyIds.
     */
    private Set<AgencyConfig> agencies = new LinkedHashSet<>();
    private PropertyConfig properties = new PropertyConfig();
    private final Endpoints endpoints = new Endpoints();
    /**
     * Stays null if the constructor fails before loadCsvConfig, in which case every CSV method
     * below throws NullPointerException.
     */
    private CsvTemplates csvTemplates;
    /**
     * Set when the user file had to be created or the stored version differs from the bundled one.
     */
    private boolean isFirstRun;

    public static PixelConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Static fields initialise in textual order, so config, configDefault and both paths above
     * already exist when this constructor runs; moving this line above them would make the
     * constructor see nulls.
     */
    private static final PixelConfig INSTANCE = new PixelConfig();

    /**
     * Any IOException aborts the remaining steps, so a failure before loadCsvConfig leaves
     * csvTemplates unset; the outer finally closes the input stream it opened.
     */
    private PixelConfig() {
        try {
            // loads default application config from classpath
            try (InputStreamReader configInputStream = new InputStreamReader(this.getClass().getResourceAsStream("/config.properties"));
                 BufferedReader inReader = new BufferedReader(configInputStream)) {
                // Defaults must be loaded first, because setHost, loadEndpoints and the version
                // check below all read configDefault.
                configDefault.load(inReader);

                // if config file doesn't exist in HOME dir
                // will be create default properties file
                if (!Files.exists(configLocation) || !Files.exists(configLocation.getParent())) {
                    // The bundled resource is copied line by line rather than through
                    // Properties.store, so its comments and key order survive into the user file.
                    Files.createDirectories(configLocation.getParent());
                    BufferedWriter out = Files.newBufferedWriter(configLocation);
                    BufferedReader in = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/config.properties")));
                    in.lines().forEach(line -> {
                        try {
                            out.append(line);
                            out.newLine();
                        } catch (IOException e) {
                            logger.log(Level.INFO, e.getMessage(), e);
                        }
                    });
                    // Marks a fresh install so callers can tell the user file was just created.
                    isFirstRun = true;
                    out.close();
                    in.close();
                }
                //load property for application state
                input = new FileInputStream(configLocation.toString());
                // Loaded before setHost, which decides from this content whether a host id is
                // missing.
                config.load(input);
                // Runs before loadProperties; its save and reload go through reloadConfig, which
                // also calls loadAgencies.
                setHost();
                //load properties section
                loadProperties();
                //load endpoints section
                loadEndpoints();
                // A stored version that differs in either direction, or is empty, causes the
                // bundled version to be stored and first run flagged; setVersion still reaches
                // loadAgencies through reloadConfig.
                if (isOlder(getVersion())) {
                    setVersion(getVersionConfig());
                    isFirstRun = true;
                } else {
                    loadAgencies();
                }
                // Runs after setVersion so any CSV version rewrite happens against the freshly
                // saved file.
                loadCsvConfig();
            }
        } catch (IOException ex) {
            // Only logged; the singleton is still created, possibly with partly loaded state.
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * True whenever versionCompare reports any difference, newer or older, or the stored version
     * is blank; e.g. bundled 2.1 against stored 2.0 or 2.2 both give true.
     */
    public boolean isOlder(String version) {
        return (versionCompare(getVersionConfig(), version) != 0) || version.equals("");
    }

    public void setMainStage(Stage mainStage) {
        PixelConfig.mainStage = mainStage;
    }

    public String getHomeDir() {
        return PixelConfigProperty.HOME_DIR;
    }

    public String getPixelHomeDir() {
        return PixelConfigProperty.HOME_DIR + PixelConfigProperty.FILE_SEPARATOR + PixelConfigProperty.CONFIG_DIR;
    }

    /**
     * Derived from the config path, e.g. config.properties becomes config.properties.state in the
     * same directory.
     */
    public String getStateFile() {
        return configLocation.toString() + PixelConfigProperty.STATE_FILE;
    }

    public String getVersion() {
        return config.getProperty("version", "");
    }

    public String getHost() {
        return config.getProperty("host", "");
    }

    /**
     * Creates a random UUID host id only when none is stored, so the id stays fixed across runs
     * once saved.
     */
    public void setHost() {
        if ("".equals(getHost())) {
            config.setProperty("host", UUID.randomUUID().toString());
            saveConfig();
            reloadConfig(true);
        }
    }

    /**
     * Reads the bundled file, not the user file, so it always reports the version shipped with the
     * running build.
     */
    public String getVersionConfig() {
        return configDefault.getProperty("version");
    }

    public String getCsvVersion() {
        return config.getProperty("CsvVersion", "");
    }

    public String getCsvVersionConfig() {
        return configDefault.getProperty("CsvVersion");
    }

    public String getReleaseNoteUrl() {
        return configDefault.getProperty("ReleaseNote");
    }

    /**
     * Every setter of this shape updates the in-memory key, rewrites the whole file and then
     * reloads it from disk.
     */
    public void setVersion(String version) {
        config.setProperty("version", version);
        saveConfig();
        reloadConfig(false);
    }

    public void setCsvVersion(String csvVersion) {
        config.setProperty("CsvVersion", csvVersion);
        saveConfig();
        reloadConfig(false);
    }

    public String getLastFileDir() {
        return config.getProperty("FileChooserLastDir", getHomeDir());
    }

    public void setLastFileDir(String fileDir) {
        config.setProperty("FileChooserLastDir", fileDir);
        saveConfig();
        reloadConfig(false);
    }

    /**
     * Backed by the OwnerMode key; loadEndpoints uses it to decide whether to log the fetched
     * service links.
     */
    public boolean isDebug() {
        return properties.isDebugProperty().get();
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    public String getLastSaveFileDir() {
        return config.getProperty("FileSaveLastDir", getHomeDir());
    }

    /**
     * Stored lowercase and uppercased here to match the enum constant, e.g. "white" maps to WHITE;
     * an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    public PixelTheme getColorTheme() {
        return PixelTheme.valueOf(properties.colorThemeProperty().get().toUpperCase());
    }

    /**
     * Only sets the property; its listener from loadProperties does the saving.
     */
    public void setColorTheme(PixelTheme pixelTheme) {
        properties.colorThemeProperty().set(pixelTheme.getColor());
    }

    /**
     * The getters from here down return the live JavaFX properties, so a caller that sets one
     * triggers the listener added in loadProperties and persists the new value at once.
     */
    public SimpleIntegerProperty getNumberOfFtpConnection() {
        return properties.ftpNumberConnectionsProperty();
    }

    public SimpleBooleanProperty isGridView() {
        return properties.isGridViewProperty();
    }

    public SimpleBooleanProperty isShowToolTipImage() {
        return properties.showPreviewProperty();
    }

    public SimpleBooleanProperty isShowZoomImage() {
        return properties.showZoomPreviewProperty();
    }

    public SimpleBooleanProperty isShowToolTipVideo() {
        return properties.showPreviewVideoProperty();
    }

    public SimpleBooleanProperty isShowToolTipVideoLoop() {
        return properties.showPreviewVideoLoopProperty();
    }

    public SimpleBooleanProperty isCsvExportWindowProperty() {
        return properties.showCsvExportWindowProperty();
    }

    public SimpleDoubleProperty getSizeImagePreview() {
        return properties.previewSizeProperty();
    }

    public SimpleBooleanProperty isCheckUpdate() {
        return properties.checkUpdateProperty();
    }

    public SimpleBooleanProperty isFtpPercentageProgress() {
        return properties.ftpPercentageProgressProperty();
    }

    public SimpleBooleanProperty isSpellChecking() {
        return properties.spellCheckingProperty();
    }

    public SimpleBooleanProperty isThesaurusService() {
        return properties.thesaurusServiceProperty();
    }

    public SimpleBooleanProperty isUseForVideo() {
        return properties.keywordServiceVideoProperty();
    }

    public SimpleBooleanProperty isUseRecognize() {
        return properties.keywordServiceUseRecognizeProperty();
    }

    public SimpleBooleanProperty isUseLandmark() {
        return properties.keywordServiceUseLandmarkProperty();
    }

    public SimpleBooleanProperty isUseWeb() {
        return properties.keywordServiceUseWebProperty();
    }

    public SimpleBooleanProperty isUseThesaurus() {
        return properties.keywordServiceUseThesaurusProperty();
    }

    public SimpleBooleanProperty isSettingPaneShown() {
        return properties.settingsPaneIsShownProperty();
    }

    public SimpleBooleanProperty isSaveBeforeUpload() {
        return properties.saveBeforeUploadProperty();
    }

    public SimpleBooleanProperty isSaveState() {
        return properties.saveStateProperty();
    }

    public SimpleBooleanProperty saveState() {
        return properties.saveStateProperty();
    }

    public SimpleIntegerProperty getDefaultVideoPrice() {
        return properties.defaultPriceVideoProperty();
    }

    public SimpleIntegerProperty getDefault4KVideoPrice() {
        return properties.defaultPrice4KVideoProperty();
    }

    public SimpleBooleanProperty isClearExif() {
        return properties.clearMetadataExifProperty();
    }

    public SimpleBooleanProperty isClearIptc() {
        return properties.clearMetadataIptcProperty();
    }

    public SimpleBooleanProperty isClearXmp() {
        return properties.clearMetadataXmpProperty();
    }

    public SimpleBooleanProperty isClearMetadata() {
        return properties.clearMetadataProperty();
    }

    /**
     * Each block sets the initial value from the file before adding its listener, so loading does
     * not fire a save; reversing that order would rewrite the file once per property at startup.
     * Missing keys fall back to the literal defaults shown.
     */
    private void loadProperties() {
        properties.setIsDebug(Boolean.parseBoolean(config.getProperty("OwnerMode", "false")));

        // Always starts hidden; the listener writes SettingsPaneIsShown but this value is never
        // read back from the file.
        properties.setSettingsPaneIsShown(false);
        properties.settingsPaneIsShownProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("SettingsPaneIsShown", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setIsGridView(Boolean.parseBoolean(config.getProperty("GridView", "false")));
        properties.isGridViewProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("GridView", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setShowPreview(Boolean.parseBoolean(config.getProperty("ShowToolTipImage", "true")));
        properties.showPreviewProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ShowToolTipImage", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setShowZoomPreview(Boolean.parseBoolean(config.getProperty("ShowZoomImage", "true")));
        properties.showZoomPreviewProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ShowZoomImage", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setShowPreviewVideo(Boolean.parseBoolean(config.getProperty("ShowToolTipVideo", "true")));
        properties.showPreviewVideoProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ShowToolTipVideo", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setShowPreviewVideoLoop(Boolean.parseBoolean(config.getProperty("ShowToolTipVideoLoop", "true")));
        properties.showPreviewVideoLoopProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ShowToolTipVideoLoop", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        // Stored as a fraction with default 0.4; the cast picks the Number listener overload that
        // DoubleProperty needs.
        properties.setPreviewSize(Double.parseDouble(config.getProperty("SizeToolTipPreview", "0.4")));
        properties.previewSizeProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            config.setProperty("SizeToolTipPreview", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setShowCsvExportWindow(Boolean.parseBoolean(config.getProperty("ShowCsvExportWindow", "true")));
        properties.showCsvExportWindowProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ShowCsvExportWindow", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        // Simultaneous transfer count, default 2; a non-numeric stored value throws
        // NumberFormatException, which the constructor does not catch.
        properties.setFtpNumberConnections(Integer.parseInt(config.getProperty("FtpNumberOfSimultaneousTransfers", "2")));
        properties.ftpNumberConnectionsProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("FtpNumberOfSimultaneousTransfers", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setFtpPercentageProgress(Boolean.parseBoolean(config.getProperty("FtpPercentageProgress", "true")));
        properties.ftpPercentageProgressProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("FtpPercentageProgress", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setCheckUpdate(Boolean.parseBoolean(config.getProperty("CheckUpdate", "true")));
        properties.checkUpdateProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("CheckUpdate", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        // Listener stores the raw theme string that setColorTheme writes through getColor.
        properties.setColorTheme(config.getProperty("ColorTheme", "white"));
        properties.colorThemeProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ColorTheme", newValue);
            saveConfig();
            reloadConfig(false);
        });
        properties.setSpellChecking(Boolean.parseBoolean(config.getProperty("SpellChecking", "true")));
        properties.spellCheckingProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("SpellChecking", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setThesaurusService(Boolean.parseBoolean(config.getProperty("ThesaurusService", "true")));
        properties.thesaurusServiceProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ThesaurusService", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setKeywordServiceVideo(Boolean.parseBoolean(config.getProperty("KeywordServiceVideo", "false")));
        properties.keywordServiceVideoProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("KeywordServiceVideo", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setKeywordServiceUseRecognize(Boolean.parseBoolean(config.getProperty("KeywordServiceUseRecognize", "true")));
        properties.keywordServiceUseRecognizeProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("KeywordServiceUseRecognize", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setKeywordServiceUseLandmark(Boolean.parseBoolean(config.getProperty("KeywordServiceUseLandmark", "false")));
        properties.keywordServiceUseLandmarkProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("KeywordServiceUseLandmark", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setKeywordServiceUseWeb(Boolean.parseBoolean(config.getProperty("KeywordServiceUseWeb", "false")));
        properties.keywordServiceUseWebProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("KeywordServiceUseWeb", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setKeywordServiceUseThesaurus(Boolean.parseBoolean(config.getProperty("KeywordServiceUseThesaurus", "false")));
        properties.keywordServiceUseThesaurusProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("KeywordServiceUseThesaurus", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setSaveBeforeUpload(Boolean.parseBoolean(config.getProperty("SaveBeforeUpload", "false")));
        properties.saveBeforeUploadProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("SaveBeforeUpload", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setSaveState(Boolean.parseBoolean(config.getProperty("SaveState", "false")));
        properties.saveStateProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("SaveState", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        // Upload counter persisted under Counter; each increment rewrites the whole file.
        properties.setCountUploaded(Integer.parseInt(config.getProperty("Counter", "0")));
        properties.countUploadedProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("Counter", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });

        properties.setClearMetadataExif(Boolean.parseBoolean(config.getProperty("ClearMetadataExif", "true")));
        properties.clearMetadataExifProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ClearMetadataExif", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setClearMetadataIptc(Boolean.parseBoolean(config.getProperty("ClearMetadataIptc", "true")));
        properties.clearMetadataIptcProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ClearMetadataIptc", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        properties.setClearMetadataXmp(Boolean.parseBoolean(config.getProperty("ClearMetadataXmp", "true")));
        properties.clearMetadataXmpProperty().addListener((observable, oldValue, newValue) -> {
            config.setProperty("ClearMetadataXmp", newValue.toString());
            saveConfig();
            reloadConfig(false);
        });
        // Combined flag derived from the three metadata switches and given no listener, so it is
        // not persisted; e.g. EXIF off, IPTC on, XMP off gives true.
        properties.setClearMetadata(properties.isClearMetadataExif() || properties.isClearMetadataIptc() || properties.isClearMetadataXmp());
    }

    public void setLastSaveFileDir(String fileDir) {
        config.setProperty("FileSaveLastDir", fileDir);
        saveConfig();
        reloadConfig(false);
    }

    public Set<AgencyConfig> getAgencies() {
        return agencies;
    }

    /**
     * Each channel is uniform in the range 0 to 1 with full opacity.
     */
    public Color getRandomColor() {
        double red = Math.random();
        double green = Math.random();
        double blue = Math.random();
        return new Color(red, green, blue, 1d);
    }

    /**
     * Copies the bundled URLs into the user file where needed, fills endpoints, then starts an
     * asynchronous lookup for the service-specific URLs.
     */
    private void loadEndpoints() {
        // HomeUrl and UpdateUrl are forced back to the bundled value whenever they differ, so user
        // edits to these keys do not survive a start.
        if (isEmpty(config.getProperty("HomeUrl")) || !configDefault.getProperty("HomeUrl").equals(config.getProperty("HomeUrl"))) {
            config.setProperty("HomeUrl", configDefault.getProperty("HomeUrl"));
            saveConfig();
            reloadConfig(false);
        }
        endpoints.setHomeUrl(config.getProperty("HomeUrl"));

        if (isEmpty(config.getProperty("UpdateUrl")) || !configDefault.getProperty("UpdateUrl").equals(config.getProperty("UpdateUrl"))) {
            config.setProperty("UpdateUrl", configDefault.getProperty("UpdateUrl"));
            saveConfig();
            reloadConfig(false);
        }
        endpoints.setUpdateServiceUrl(config.getProperty("UpdateUrl"));

        // Unlike the two keys above, ServiceLinks and both reserve URLs are only filled when
        // empty, so a user-set value is kept.
        if (isEmpty(config.getProperty("ServiceLinks"))) {
            config.setProperty("ServiceLinks", configDefault.getProperty("ServiceLinks"));
            saveConfig();
            reloadConfig(false);
        }
        endpoints.setServiceLinksUrl(config.getProperty("ServiceLinks"));

        if (isEmpty(config.getProperty("UpdateUrlReserve"))) {
            config.setProperty("UpdateUrlReserve", configDefault.getProperty("UpdateUrlReserve"));
            saveConfig();
            reloadConfig(false);
        }
        endpoints.setUpdateServiceReserveUrl(config.getProperty("UpdateUrlReserve"));

        if (isEmpty(config.getProperty("ServicesUrlReserve"))) {
            config.setProperty("ServicesUrlReserve", configDefault.getProperty("ServicesUrlReserve"));
            saveConfig();
            reloadConfig(false);
        }
        endpoints.setServiceLinksReserveUrl(config.getProperty("ServicesUrlReserve"));

        //loading all services, links and requests to them
        ServiceLinks serviceLinks = new ServiceLinks(endpoints.getServiceLinksUrl(), endpoints.getServiceLinksReserveUrl());
        // Runs when the lookup finishes; until then the keyword, thesaurus and description getters
        // return null. Keys absent from the result map also become null.
        serviceLinks.setOnSucceeded(event -> {
            Map<String, String> result = serviceLinks.getValue();
            if (isDebug())
                logger.log(Level.INFO, "Links: " + result.entrySet().stream()
                        .map(entry -> entry.getKey() + " - " + entry.getValue())
                        .collect(Collectors.joining("\n")));
            endpoints.setKeywordServiceUrl(result.get("recognize"));
            endpoints.setThesaurusServiceUrl(result.get("thesaurus"));
            endpoints.setThesaurusUpdateServiceUrl(result.get("update"));
            endpoints.setVideoThesaurusServiceUrl(result.get("video"));
            endpoints.setDescription(result.get("desc"));
            endpoints.setVideoDescription(result.get("video desc"));
        });
        // Failure and cancel are handled the same way: the exception, when present, is logged and
        // shown, and the endpoint fields stay unset.
        serviceLinks.setOnFailed(event -> {
            Exception exception = (Exception) serviceLinks.getException();
            if (exception != null) {
                logger.log(Level.INFO, exception.getMessage(), exception);
                Exceptions.showSystemMessage(exception, "Remote Services unavailable");
            }
        });
        serviceLinks.setOnCancelled(event -> {
            Exception exception = (Exception) serviceLinks.getException();
            if (exception != null) {
                logger.log(Level.INFO, exception.getMessage(), exception);
                Exceptions.showSystemMessage(exception, "Remote Services unavailable");
            }
        });
        // The main URL is passed first and the reserve second.
        serviceLinks.restart();
    }

    public String getHomeUrl() {
        return endpoints.getHomeUrl();
    }

    public String getUpdateServiceUrl() {
        return endpoints.getUpdateServiceUrl();
    }

    public String getUpdateServiceReserveUrl() {
        return endpoints.getUpdateServiceReserveUrl();
    }

    public String getServiceLinksUrl() {
        return endpoints.getServiceLinksUrl();
    }

    public String getKeywordServiceUrl() {
        return endpoints.getKeywordServiceUrl();
    }

    public String getThesaurusServiceUrl() {
        return endpoints.getThesaurusServiceUrl();
    }

    public String getVideoThesaurusServiceUrl() {
        return endpoints.getVideoThesaurusServiceUrl();
    }

    public String getThesaurusUpdateServiceUrl() {
        return endpoints.getThesaurusUpdateServiceUrl();
    }

    public String getDescription() {
        return endpoints.getDescription();
    }

    public String getVideoDescription() {
        return endpoints.getVideoDescription();
    }

    /**
     * Rebuilds AgencyConfig objects from every numeric id found among the property names and adds
     * them to agencies, which is not cleared first.
     */
    private void loadAgencies() {
        // The ids come from every property name with a numeric suffix, not only Agency keys.
        Set<Integer> ids = getAgencyIds(config.stringPropertyNames());
        for (Integer id : ids) {
            AgencyConfig ac = new AgencyConfig();
            ac.setId(id.toString());
            ac.setTitle(config.getProperty("AgencyName_" + id));
            ac.setFtpAddress(config.getProperty("AgencyAddress_" + id));

            ac.setUserName(config.getProperty("AgencyUserName_" + id));
            try {
                String password = config.getProperty("AgencyFtpPassword_" + id);
                // The stored string is round-tripped through the platform charset only to test its
                // length; a blank entry yields an empty password without calling decrypt.
                String passwordBytes = new String(password.getBytes(), "UTF-8");
                if (passwordBytes.length() > 0) {
                    // The agency id string is passed as the second argument of decrypt, matching
                    // what addAgency and editAgency pass to encrypt, so an entry only decrypts
                    // under the id it was saved with.
                    ac.setPassword(ProtectedRecord.decrypt(password, String.valueOf(id)));
                } else {
                    ac.setPassword(passwordBytes);
                }
            } catch (GeneralSecurityException | IOException e) {
                logger.log(Level.INFO, e.getMessage(), e);
                // On a decrypt failure the agency is still added, just without a password.
                Exceptions.showSystemMessage(e, "Can't load agencies config.");
            }
            // Missing path defaults to the root "/", and missing connection count to the current
            // global FTP connection setting.
            ac.setFtpPath(config.getProperty("AgencyFtpPath_" + id, "/"));
            ac.setFtpConnections(config.getProperty("AgencyFtpConnections_" + id, String.valueOf(getNumberOfFtpConnection().get())));
            // Only the exact string "true" enables these flags; anything else, including "TRUE",
            // reads as false.
            ac.setEnable(config.getProperty("AgencyEnable_" + id, "false").equals("true"));
            ac.setSecure(config.getProperty("AgencySecure_" + id, "false").equals("true"));
            ac.setSFTP(config.getProperty("AgencySFTP_" + id, "false").equals("true"));
            // A fresh random color is assigned on every load rather than read from the AgencyColor
            // key.
            ac.setColorString(getRandomColor().toString());
            agencies.add(ac);
        }
    }

    /**
     * Assigns the next free id and writes each field as its own suffixed key; e.g. existing keys
     * ending _1 and _4 give the new agency id 5, and no agencies at all give id 1.
     */
    public void addAgency(AgencyConfig ac) {
        int i = getMaxAgencyId(config.stringPropertyNames()) + 1;
        ac.setId(String.valueOf(i));
        config.setProperty("AgencyName_" + i, ac.getTitle());
        config.setProperty("AgencyAddress_" + i, ac.getFtpAddress());
        config.setProperty("AgencyUserName_" + i, ac.getUserName());

        try {
            // Non-empty passwords are encrypted with the id as the second argument; an empty one
            // is stored as is, which loadAgencies treats as no password.
            if (ac.getPassword().length() > 0) {
                config.setProperty("AgencyFtpPassword_" + i, ProtectedRecord.encrypt(ac.getPassword(), String.valueOf(i)));
            } else {
                config.setProperty("AgencyFtpPassword_" + i, ac.getPassword());
            }
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        config.setProperty("AgencyFtpPath_" + i, ac.getFtpPath());
        config.setProperty("AgencyFtpConnections_" + i, ac.getFtpConnections());
        config.setProperty("AgencyEnable_" + i, String.valueOf(ac.isEnable()));
        config.setProperty("AgencySecure_" + i, String.valueOf(ac.isSecure()));
        config.setProperty("AgencySFTP_" + i, String.valueOf(ac.isSFTP()));
        config.setProperty("AgencyColor_" + i, ac.getColorString());
        agencies.add(ac);
        saveConfig();
    }

    /**
     * Rewrites every key of an existing agency under its current id; the in-memory agencies set is
     * left as it is.
     */
    public void editAgency(AgencyConfig ac) {
        replace("AgencyName_" + ac.getId(), ac.getTitle());
        replace("AgencyAddress_" + ac.getId(), ac.getFtpAddress());
        replace("AgencyUserName_" + ac.getId(), ac.getUserName());

        try {
            if (ac.getPassword().length() > 0) {
                config.setProperty("AgencyFtpPassword_" + ac.getId(), ProtectedRecord.encrypt(ac.getPassword(), String.valueOf(ac.getId())));
            } else {
                config.setProperty("AgencyFtpPassword_" + ac.getId(), ac.getPassword());
            }
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        replace("AgencyFtpPath_" + ac.getId(), ac.getFtpPath());
        replace("AgencyFtpConnections_" + ac.getId(), ac.getFtpConnections());
        replace("AgencyEnable_" + ac.getId(), String.valueOf(ac.isEnable()));
        replace("AgencySecure_" + ac.getId(), String.valueOf(ac.isSecure()));
        replace("AgencySFTP_" + ac.getId(), String.valueOf(ac.isSFTP()));
        replace("AgencyColor_" + ac.getId(), ac.getColorString());
        saveConfig();
    }

    /**
     * Properties.replace returns null when the key was absent, and only then is setProperty used,
     * so a missing key gets added instead of silently skipped.
     */
    private void replace(String name, String value) {
        if (config.replace(name, value) == null) {
            config.setProperty(name, value);
        }
    }

    /**
     * Drops all ten keys for the agency's id; the id number is then free, and addAgency reuses it
     * only if it was the highest.
     */
    public void removeAgency(AgencyConfig ac) {
        config.remove("AgencyName_" + ac.getId());
        config.remove("AgencyAddress_" + ac.getId());
        config.remove("AgencyUserName_" + ac.getId());
        config.remove("AgencyFtpPassword_" + ac.getId());
        config.remove("AgencyFtpPath_" + ac.getId());
        config.remove("AgencyFtpConnections_" + ac.getId());
        config.remove("AgencyEnable_" + ac.getId());
        config.remove("AgencySecure_" + ac.getId());
        config.remove("AgencySFTP_" + ac.getId());
        config.remove("AgencyColor_" + ac.getId());
        agencies.remove(ac);
        saveConfig();
    }

    /**
     * Prefix before the last underscore, e.g. "AgencyName_3" gives "AgencyName"; no underscore
     * gives "".
     */
    private String getAgency(String key) {
        int i = key.lastIndexOf('_');
        if (i == -1) return "";
        else return key.substring(0, i);
    }

    private String getAgencyId(String key) {
        int i = key.lastIndexOf('_');
        if (i == -1) return "";
        else return key.substring(i + 1);
    }

    /**
     * TreeSet sorts and de-duplicates, so the ten keys of one agency yield its id once and ids
     * come out ascending; e.g. AgencyName_2, AgencyUserName_2 and AgencyName_1 give {1, 2}.
     */
    private Set<Integer> getAgencyIds(Set<String> propertyNames) {
        Set<Integer> uniqIds = new TreeSet<>();
        for (String s : propertyNames) {
            // A key without an underscore, such as Counter, yields "", which fails the pattern
            // because it needs at least one digit.
            if (getAgencyId(s).matches("[-+]?\\d*\\.?\\d+")) {
                uniqIds.add(Integer.valueOf(getAgencyId(s)));
            }
        }
        return uniqIds;
    }

    /**
     * Returns 0 for an empty set so addAgency starts numbering at 1.
     */
    private int getMaxAgencyId(Set<String> propertyNames) {
        if (getAgencyIds(propertyNames).size() == 0)
            return 0;
        else
            return Collections.max(getAgencyIds(propertyNames));
    }

    private boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Overwrites the whole file with every key in config; write errors are only logged.
     */
    private void saveConfig() {
        OutputStream output = null;
        try {
            output = new FileOutputStream(configLocation.toString());
            // Properties.store with a null comment writes just a timestamp header and loses the
            // comments and key order copied from the bundled file.
            config.store(output, null);
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Properties.load adds and replaces keys but never clears, so keys removed in memory stay
     * removed and the file content is merged over config.
     */
    private void reloadConfig(boolean isReloadAgencies) {
        InputStream input = null;
        try {
            input = new FileInputStream(configLocation.toString());
            // loadAgencies runs on every reload, whichever argument is passed.
            config.load(input);
            loadAgencies();
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    // comparations of versions
    public static int versionCompare(String str1, String str2) {
        // Returns -1, 0 or 1, comparing dot-separated parts numerically from the left.
        try {
            String[] vals1 = str1.split("\\.");
            String[] vals2 = str2.split("\\.");
            int i = 0;
            // Skips equal leading parts by string comparison; e.g. "1.2.3" against "1.2.10" stops
            // at index 2.
            while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
                i++;
            }
            // At the first differing part the numbers decide, so 3 against 10 gives -1 rather than
            // the string result.
            if (i < vals1.length && i < vals2.length) {
                int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
                return Integer.signum(diff);
            } else {
                // All shared parts matched, so the longer string is larger; "1.2" against "1.2.0"
                // gives -1.
                return Integer.signum(vals1.length - vals2.length);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Any parse failure, e.g. an empty part as in "1.0" against "", or a null argument,
            // reports -1.
            return -1;
        }
    }

    /**
     * Chooses between seeding, loading and resetting the user CSV file by comparing the bundled
     * and stored CsvVersion.
     */
    private void loadCsvConfig() throws IOException {
        ObjectMapper csvObjectMapper = new ObjectMapper();
        // Unrecognised enum names in the JSON become null instead of failing the read;
        // mapOfFieldsByBind relies on dropping those nulls.
        csvObjectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        // for first time, copying default template
        if (!Files.exists(csvConfigLocation)) {
            // First run copies the bundled templates without setting CsvVersion, so the next start
            // finds an empty stored version and resets to defaults once more before recording it.
            csvTemplates = csvObjectMapper.readValue(this.getClass().getResourceAsStream("/csv2.json"), CsvTemplates.class);
            csvObjectMapper.writerWithDefaultPrettyPrinter().writeValue(csvConfigLocation.toFile(), csvTemplates);
        } else {
            final int csvVersionDiff = versionCompare(getCsvVersionConfig(), getCsvVersion());
            // The user file is trusted only when both versions match exactly and a version has
            // been stored; any other case falls to a reset.
            if ((csvVersionDiff == 0) & !getCsvVersion().equals("")) {
                try {
                    csvTemplates = csvObjectMapper.readValue(csvConfigLocation.toFile(), CsvTemplates.class);
                } catch (Exception e) {
                    // A corrupt or incompatible file is replaced by the bundled one, and
                    // CsvVersion is updated so the next start loads it normally.
                    logger.log(Level.WARNING, "Rewrite csv config file.");
                    restoreDefaultCsvConfig();
                    setCsvVersion(getCsvVersionConfig());
                }
            } else {
                restoreDefaultCsvConfig();
                setCsvVersion(getCsvVersionConfig());
            }
        }
        // The timestamp listener that saves on change is attached after a seed, load or reset.
        csvTemplates.timestampInFileNameProperty().set(csvTemplates.isTimestampInFileName());
        csvTemplates.timestampInFileNameProperty().addListener((observable, oldValue, newValue) -> {
            csvTemplates.setTimestampInFileName(newValue);
            saveCsvConfig();
        });
        // delete the obsolete csv.json file
        if (Files.exists(Paths.get(PixelConfigProperty.HOME_DIR, PixelConfigProperty.CONFIG_DIR, "csv.json"))) {
            // Removes the older csv.json left next to the current csv2.json.
            Files.delete(Paths.get(PixelConfigProperty.HOME_DIR, PixelConfigProperty.CONFIG_DIR, "csv.json"));
        }
    }

    /**
     * Saves only when a template was actually removed; returns whether it was found.
     */
    public boolean removeCsvTemplate(CsvTemplate csvTemplate) {
        boolean result = csvTemplates.getCsvTemplates().remove(csvTemplate);
        if (result) {
            saveCsvConfig();
        }
        return result;
    }

    public List<CsvTemplate> getCsvTemplatesCollection() {
        return csvTemplates.getCsvTemplates();
    }

    public List<String> getCsvTemplateNames() {
        return csvTemplates.getCsvTemplates().stream().map(CsvTemplate::getStock).collect(Collectors.toList());
    }

    /**
     * Stock names match case-insensitively; fields from every matching template are concatenated
     * in order, duplicates kept.
     */
    public List<String> getCsvTemplateFieldsByStock(String key) {
        return csvTemplates.getCsvTemplates().stream()
                .filter(t -> t.getStock().equalsIgnoreCase(key))
                .map(CsvTemplate::getFields)
                .flatMap(Collection::stream)
                .map(CsvField::getName)
                .collect(Collectors.toList());
    }

    /**
     * Groups field names by bind across all templates; e.g. two templates each with a field
     * "Title" bound to the same bind give one entry with the set {"Title"}.
     */
    public Map<CsvBind, Set<String>> mapOfFieldsByBind() {
        // Fields with a null bind, including unknown enum names read as null, are dropped first
        // because groupingBy rejects null keys.
        return csvTemplates.getCsvTemplates().stream()
                .map(CsvTemplate::getFields)
                .flatMap(Collection::stream)
                .filter(c -> c.getBind() != null)
                .collect(Collectors.groupingBy(CsvField::getBind, Collectors.mapping(CsvField::getName, Collectors.toSet())));
    }

    public boolean isTimestampInCsvFileName() {
        return csvTemplates.timestampInFileNameProperty().get();
    }

    public SimpleBooleanProperty timestampInFileNameProperty() {
        return csvTemplates.timestampInFileNameProperty();
    }

    /**
     * Writes the current templates whole; errors are only logged.
     */
    public void saveCsvConfig() {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.writerWithDefaultPrettyPrinter().writeValue(csvConfigLocation.toFile(), csvTemplates);
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reloads the bundled templates and overwrites the user file; CsvVersion is left to the
     * caller.
     */
    public void restoreDefaultCsvConfig() {
        try {
            // Cleared first so a failed read leaves csvTemplates null instead of holding the old
            // templates.
            csvTemplates = null;
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
            csvTemplates = mapper.readValue(this.getClass().getResourceAsStream("/csv2.json"), CsvTemplates.class);
            mapper.writerWithDefaultPrettyPrinter().writeValue(csvConfigLocation.toFile(), csvTemplates);
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Plain holder for the endpoint URLs: the first five are filled from properties at startup,
     * the rest by the ServiceLinks success handler.
     */
    private class Endpoints {
        private String homeUrl;
        private String updateServiceUrl;
        private String serviceLinksUrl;
        private String updateServiceReserveUrl;
        private String serviceLinksReserveUrl;
        private String keywordServiceUrl;
        private String thesaurusServiceUrl;
        private String thesaurusUpdateServiceUrl;
        private String videoThesaurusServiceUrl;
        private String description;
        private String videoDescription;

        public String getHomeUrl() {
            return homeUrl;
        }

        public void setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
        }

        public String getUpdateServiceUrl() {
            return updateServiceUrl;
        }

        public String getServiceLinksUrl() {
            return serviceLinksUrl;
        }

        public void setServiceLinksUrl(String serviceLinksUrl) {
            this.serviceLinksUrl = serviceLinksUrl;
        }

        public void setUpdateServiceUrl(String updateServiceUrl) {
            this.updateServiceUrl = updateServiceUrl;
        }

        public String getUpdateServiceReserveUrl() {
            return updateServiceReserveUrl;
        }

        public void setUpdateServiceReserveUrl(String updateServiceReserveUrl) {
            this.updateServiceReserveUrl = updateServiceReserveUrl;
        }

        public String getServiceLinksReserveUrl() {
            return serviceLinksReserveUrl;
        }

        public void setServiceLinksReserveUrl(String serviceLinksReserveUrl) {
            this.serviceLinksReserveUrl = serviceLinksReserveUrl;
        }

        public String getKeywordServiceUrl() {
            return keywordServiceUrl;
        }

        public void setKeywordServiceUrl(String keywordServiceUrl) {
            this.keywordServiceUrl = keywordServiceUrl;
        }

        public String getThesaurusServiceUrl() {
            return thesaurusServiceUrl;
        }

        public void setThesaurusServiceUrl(String thesaurusServiceUrl) {
            this.thesaurusServiceUrl = thesaurusServiceUrl;
        }

        public String getThesaurusUpdateServiceUrl() {
            return thesaurusUpdateServiceUrl;
        }

        public void setThesaurusUpdateServiceUrl(String thesaurusUpdateServiceUrl) {
            this.thesaurusUpdateServiceUrl = thesaurusUpdateServiceUrl;
        }

        public String getVideoThesaurusServiceUrl() {
            return videoThesaurusServiceUrl;
        }

        public void setVideoThesaurusServiceUrl(String videoThesaurusServiceUrl) {
            this.videoThesaurusServiceUrl = videoThesaurusServiceUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getVideoDescription() {
            return videoDescription;
        }

        public void setVideoDescription(String videoDescription) {
            this.videoDescription = videoDescription;
        }
    }

}
