/*
 * Holds the names shared by the configuration code: where the per-user config directory sits under
 * the home directory, which files are kept there, and the property keys that settings are stored
 * under. The keys and file names are package-private, so only classes in the configuration package
 * can use them; the path pieces are public.
 */
package com.dorvevik.uploader.configuration;

public final class PixelConfigProperty {

    /**
     * These are read from system properties once, when the class initializes; PixelLogger joins
     * HOME_DIR, CONFIG_DIR and LOG_FILE to get the log path.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String HOME_DIR = System.getProperty("user.home");
    public static final String CONFIG_DIR = ".dorvevik";

    /**
     * File names inside the CONFIG_DIR folder.
     */
    static final String CONFIG_FILE = "config.properties";
    static final String LOG_FILE = "dorvevik.log";
    static final String CSV_FILE = "csv2.json";
    static final String STATE_FILE = ".state";

    /**
     * The constant names differ from the stored strings, so DEBUG is read and written under the
     * key OwnerMode.
     */
    static final String DEBUG = "OwnerMode";
    static final String VERSION = "version";
    static final String HOST = "host";

    static final String CSV_VERSION = "CsvVersion";
    static final String RELEASE_NOTE = "ReleaseNote";

    /**
     * Per-agency upload settings: address, login, remote path, whether the agency is enabled, and
     * how it connects.
     */
    static final String AGENCY_NAME = "AgencyName";
    static final String AGENCY_ADDRESS = "AgencyAddress";
    static final String AGENCY_USERNAME = "AgencyUserName";
    static final String AGENCY_FTPPASSWORD = "AgencyFtpPassword";
    static final String AGENCY_FTPPATH = "AgencyFtpPath";
    static final String AGENCY_ENABLE = "AgencyEnable";
    static final String AGENCY_SECURE = "AgencySecure";
    static final String AGENCY_SFTP = "AgencySFTP";
    static final String AGENCY_COLOR = "AgencyColor";
    static final String AGENCY_FTP_CONNECTIONS = "AgencyFtpConnections";

    /**
     * Keys for remote service addresses, with reserve entries next to the main update and links
     * keys.
     */
    static final String HOME_URL = "HomeUrl";
    static final String SERVICE_LINKS = "ServiceLinks";
    static final String SERVICE_UPDATE = "UpdateUrl";
    static final String SERVICE_UPDATE_RESERVE = "UpdateUrlReserve";
    static final String SERVICE_LINKS_RESERVE = "ServicesUrlReserve";

    static final String SPELL_CHECKING = "SpellChecking";
    static final String THESAURUS_SERVICE = "ThesaurusService";
    static final String KEYWORD_SERVICE_VIDEO = "KeywordServiceVideo";
    static final String KEYWORD_SERVICE_USE_THESAURUS = "KeywordServiceUseThesaurus";
    static final String KEYWORD_SERVICE_USE_RECOGNIZE = "KeywordServiceUseRecognize";
    static final String KEYWORD_SERVICE_USE_LANDMARK = "KeywordServiceUseLandmark";
    static final String KEYWORD_SERVICE_USE_WEB = "KeywordServiceUseWeb";

    static final String SAVE_BEFORE_UPLOAD = "SaveBeforeUpload";
    static final String SAVE_STATE = "SaveState";
    static final String COUNT_UPLOADED = "Counter";
    static final String CLEAR_EXIF = "ClearMetadataExif";
    static final String CLEAR_IPTC = "ClearMetadataIptc";
    static final String CLEAR_XMP = "ClearMetadataXmp";

    static final String SETTINGS_PANE_SHOWN = "SettingsPaneIsShown";
    static final String CHECK_UPDATE = "CheckUpdate";
    static final String COLOR_THEME = "ColorTheme";

    /**
     * Last folders used in the open and save dialogs.
     */
    static final String FILE_CHOOSE = "FileChooserLastDir";
    static final String FILE_SAVE = "FileSaveLastDir";

    static final String GRID_VIEW = "GridView";

    static final String CSV_EXPORT_WINDOW = "ShowCsvExportWindow";

    static final String SHOW_TOOLTIP = "ShowToolTipImage";
    static final String SHOW_ZOOM_VIEW = "ShowZoomImage";
    static final String SIZE_TOOLTIP_PREVIEW = "SizeToolTipPreview";
    static final String SHOW_TOOLTIP_VIDEO = "ShowToolTipVideo";
    static final String SHOW_TOOLTIP_VIDEO_LOOP = "ShowToolTipVideoLoop";

    /**
     * Transfer options: simultaneous transfers, progress display, timeout, speed, and whether the
     * password is saved.
     */
    static final String FTP_NUMBER_OF_THREAD = "FtpNumberOfSimultaneousTransfers";
    static final String FTP_PERCENTAGE_PROGRESS = "FtpPercentageProgress";
    static final String FTP_TIMEOUT = "FtpConnectionTimeOut";
    static final String FTP_SPEED_OF_UPLOAD = "FtpSpeedOfUploading";
    static final String FTP_SAVE_PASSWORD = "FtpSavePassword";

    static final String SORTING_KEYWORDS = "SortingKeywords";
    static final String UI_USE_RANDOM_COLORS = "UseRandomColors";
    static final String PAGE_SIZE = "PageSize";
    static final String DEFAULT_PRICE_VIDEO = "DefaultPriceVideo";
    static final String DEFAULT_PRICE_4K_VIDEO = "DefaultPrice4KVideo";
}
