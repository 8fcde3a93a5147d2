/*
 * Gathers the app's shared constants: preference, intent and action keys; storage paths relative
 * to an external storage root; network and database timeouts in seconds; delays in milliseconds;
 * thumbnail grid and screen-size thresholds; status, file-type and error codes; and server
 * configuration flags. Its primitive and String fields are compile-time constants, so callers copy
 * their values in at compile time and must be recompiled after a change. Several groups reuse the
 * same integers for unrelated meanings, so a code only means something next to the group it is
 * compared against.
 */
package com.prinetor;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written below
 * change nothing, and a class that implements this interface can use the names without qualifying
 * them.
 */
public interface GlobalConstant {
	public final static String AUTO_SIGNIN_PAUSE = "autoSignInPause";
    
	
	// TODO COULD BE changed by Environment for sdcard dir
	public final static String SDCARD_PATH = "/sdcard/";

    public final static String EXTRA_NOTIFICATION_AUTOUPLOAD = "notification_autoupload";
    public final static String EXTRA_NOTIFICATION_AUTOUPLOAD_DATE = "notification_autoupload_date";
    
    /**
     * Relative, with no leading slash, so it is joined onto a storage root: SDCARD_PATH plus this
     * gives "/sdcard/Android/data/com.prinetor/files". CACHE_PATH holds the same string.
     */
    public final static String APP_EXTERNAL_PATH = "Android/data/com.prinetor/files";

    /**
     * Relative like APP_EXTERNAL_PATH, so joined onto SDCARD_PATH it gives
     * "/sdcard/Android/data/com.prinetor/icons".
     */
    public final static String APP_EXTERNAL_ICON_PATH = "Android/data/com.prinetor/icons";

    public final static String APP_EXTERNAL_DEVICES_TYPES_ICON_PATH = "Android/data/com.prinetor/devicesTypeIcons";

    /**
     * Also relative, with no leading slash, so it only makes sense once joined onto a base
     * directory.
     */
    public final static String APP_EMAIL_CACHE_DIR = "files/local";
    
    /**
     * Matches the name Android's PreferenceManager gives the default shared preferences file, the
     * package name plus "_preferences", so code opening this name by hand reads that default file.
     */
    public final static String APP_CONFIG_FILE = "com.prinetor_preferences";
    //=========timeout===================
    public final static int TIME_OUT_SEC_SO_LAN = 20;
  
    
    /**
     * The SEC suffix marks seconds; an API that takes milliseconds needs the value times 1000, so
     * 30 becomes 30000.
     */
    public final static int TIME_OUT_SEC_CONN_LAN = 30;
    
    public final static int IMAGE_TIME_OUT_SEC_SO_LAN = 30;
    
    
    /**
     * Both WAN-over-phone-network timeouts are 60 seconds, three times the 20-second LAN read
     * timeout.
     */
    public final static int TIME_OUT_SEC_SO_WAN_PHONE_NET = 60;
    
    public final static int TIME_OUT_SEC_CONN_WAN_PHONE_NET = 60;
    
    public final static int IMAGE_TIME_OUT_SEC_SO_WAN_PHONE_NET = 30;
    
    public final static int TIME_OUT_SEC_SO_WAN_WIFI = 60;
    
    public final static int TIME_OUT_SEC_CONN_WAN_WIFI = 60;
    
    public final static int IMAGE_TIME_OUT_SEC_SO_WAN_WIFI = 30;
    
    public final static int DB_SYNC_TIME_OUT_SEC_CONN = 60;
    
    /**
     * At 180 seconds, the database sync read timeout is three times its 60-second connect timeout.
     */
    public final static int DB_SYNC_TIME_OUT_SEC_SO = 180;
    
    /**
     * Default slideshow effect
     */
    public final static String DEFAULT_SLIDESHOW_EFFECT = "pageCurl";
    
 // Slide Show total duration about per slide show
 	public final static int MAX_SLIDESHOW_DURATION = 5000; // 5s
 	
 	// Single Image show
    public final static int SINGLE_IMAGE_MOVE_GAP_PADDING = 20;
    
  //for image thread delay
  	public final static long UPDATE_AUTH_TIME = 1000 * 60 * 15; // 15 min
  	
    /**
     * --------------database start---------------- ,
     */
    public final static int CACHE_DB_VERSION = 5;
    // Database name
    public final static String CACHE_DB_NAME = "wd_photos_cache";
    
    // Base video/image cache path
    public final static String CACHE_PATH = "Android/data/com.prinetor/files";
        
 // All the cache file tail
 	public final static String CACHE_EXT = ".cache";
    
    /**
     * --------------database end---------------- ,
     */
    
 // SlideShow image related
    public final static String SLIDE_SHOW_IMAGE_PATH_SEPARATOR = "\\\\";
    
    /**
     * In Java source "\\\\" is two backslash characters, which as a regex such as a String.split
     * argument matches one literal backslash, while this constant is a single backslash for plain
     * text use; swapping them breaks splitting.
     */
    public final static String SLIDE_SHOW_IMAGE_PATH_SEPARATOR_FOR_UPDATE = "\\";
    
    //PrineTor
    public static final int MY_RESOURCE_MIN_COUNT = 8;
    
    public static final long AUTO_SIGN_IN_DURATION = 2000;
    
    /**
 	 * Timeout for threads (milliseconds)
 	 */
 	public static final long PROGRESS_BAR_TIMEOUT = 120000; // 1000 * 60 * 2
    
    /**
     * Intervals (milliseconds)
     */
    public static final long SYNC_DEVICE_DB_INTERVAL = 30000; // 1000 * 30
    
    /**
     * Under the milliseconds heading above, so 1000 is one second.
     */
    public static final long SEARCH_DELAY_INTERVAL = 1000;
    
    // Folder slide show related definition
    public static final long FOLDER_SLIDE_SHOW_DELAY = 500;
    /**
     * With a first delay of 500 and a period of 5000, repeated ticks fall at 500, 5500 and 10500
     * ms.
     */
    public static final long FOLDER_SLIDE_SHOW_PERIOD = 5000;
    
    public static final int THUMBNAIL_HEIGHT = 96;
    /**
     * Together with THUMBNAIL_HEIGHT, a square 96 by 96 thumbnail.
     */
    public static final int THUMBNAIL_WIDTH = 96;
    public static final int CAMERA_FOLDER_THUMBNAIL_WIDTH = 110;
    public static final int THUMBNAIL_COLUMNS = 3;
    public static final int CAMERA_THUMBNAIL_COLUMNS = 5;
    public static final int FOLDER_PREVIEW_SIZ = 5;
    public static final int THUMBNAIL_NCOLUMNS_PHONE = 3;
    public static final int THUMBNAIL_NCOLUMNS_PHONE_BIG = 4;
    public static final int THUMBNAIL_NCOLUMNS_PHONE_MAX = 5;
    /**
     * The phone column counts run 3, 4, 5 for normal, big and largest phones, and tablets use 4.
     */
    public static final int THUMBNAIL_NCOLUMNS_TABLET = 4;
    
    /**
     * Applied to a 96-pixel thumbnail, 0.95 gives 91.2 pixels and the tablet factor 0.85 gives
     * 81.6.
     */
    public static final float THUMBNAIL_RESIZE_SCALE = 0.95f;
    public static final float THUMBNAIL_RESIZE_SCALE_TABLET = 0.85f;
    
    /**
     * final fixes only the array reference, so its elements can still be reassigned, and the
     * entries are text labels that must be parsed to get a byte count.
     */
    public final static String[] CACHE_SIZE_ARRAY = {"50MB","500MB","1GB"};
    
    //Screen size
    public static final int HD_High_Definition_Max_Width = 2048;
    public static final int HD_High_Definition_Max_Height = 2048;
    public static final int HD_High_Definition_Width = 600;
    public static final int HD_High_Definition_Height = 800;
    /**
     * A 600 by 800 screen at 240 dpi, well under the 2048 by 2048 maximum above.
     */
    public static final int HD_High_Definition_DensityDPI = 240;
    
    public static final int LARGE_SCREEN_MIN_WIDTH = 480;
    public static final int LARGE_SCREEN_MIN_HEIGHT = 800;
    public final static int SAMSUNG_TV_SIZE_IT = 16;
    /**
     * The inch limits run 4.3, 4.8, 7.8, so a 4.5-inch screen is past BIG_PHONE_INCH_LIMIT but
     * within MAX_PHONE_INCH_LIMIT.
     */
    public final static double MAX_PHONE_INCH_LIMIT = 4.8;
    public final static double BIG_PHONE_INCH_LIMIT = 4.3;
    public final static double BIG_TABLET_INCH_LIMIT = 7.8;
    
    //VirtualPath
    public final static String ORION_1_0_VIRTUAL_PICTRUE_PATH = "/WDTVLiveHub";
    
    public final static String ORION_1_1_VIRTUAL_PICTRUE_PATH = "/Public";
    
    /**
     * Unlike the relative APP_EXTERNAL paths these start with a slash, and this one contains
     * spaces, which must be encoded, as "%20", when placed in a URL.
     */
    public static final String NAS_REAL_PICTRUE_PATH = "/shares/Public/Shared Pictures";
    
    //http://www.yahoo.com
    public static final String NETWORK_DETECTION_HOST = "http://www.yahoo.com";
    
    //second * 1000
    public static final int NETWORK_DETECTION_INTERVAL = 60000;
    
    //second * 1000
    public static final int NETWORK_DETECTION_TIMEOUT = 10000;
    
    //database path
    public static final String DEVICE_DATABASE_PATH = "database";
    
  //user define server device type limit
    public static final int MAX_SUB_CACHED_SIZE = 5;
    
    public static final long AMAZON_SIGNATURE_KEY_HASH = 1064825453;
    
    public static final long WD_SIGNATURE_KEY_HASH = -1064825453;
    
    // UUID of current HostDevice when got device type
    public static final String DEVICE_TYPE_UUID = "[DeviceType]";
    
    public static final String DEVICE_UUID = "[Device]";
    
    /**
     * NAS type names are exact-case strings, so String.equals treats any other casing as a
     * different type.
     */
    public static final String NAS_TYPE_MYBOOKWORLD = "MyBookWorld";
    
    public static final String NAS_TYPE_SHARESPACE = "ShareSpace";
    
    public static final String NAS_TYPE_HP = "HP";
    
    public static final String NAS_TYPE__3G = "3G";
    
    //Input date limit
    public static final int FIRSTDAY = 1;
    public static final int LASTMONTH = 11;
    /**
     * Months are zero-based, 0 to 11, as in java.util.Calendar where January is 0, while days
     * start at 1.
     */
    public static final int FIRSTMONTH = 0;
    
    public static final String LANGUAGE_IT = "it";
    
    public static final int STARTSELECTED = 1;
    public static final int ENDSELLECTED = 2;// Select range pick halfday Start or End?
    public static final int RANGESELECTED = 1; // Search by Range
    /**
     * STARTSELECTED and RANGESELECTED share 1, and ENDSELLECTED and MONTHSELECTED share 2, so a
     * stored value alone does not tell which selection it came from.
     */
    public static final int MONTHSELECTED = 2; // Search by Month
    public static final int YEARSELLECTED = 3; // Search by Year
    public static final int PREDOWNLOADFILENO = 5; //pre-download file number;
    
    // media database
    public static final String ACTION_MEDIA_STORE_OBSERVER_START = "com.prinetor.action.MEDIA_STORE_OBSERVER_START";
    
    /**
     * Both action strings begin with the package name, which keeps them distinct from other apps'
     * broadcast actions.
     */
    public static final String ACTION_MEDIA_STORE_OBSERVER_STOP = "com.prinetor.action.MEDIA_STORE_OBSERVER_STOP";
    
    // Interval between SD card no-space alerts (milliseconds)
    public static final int SDCARD_NO_SPACE_ALERT_INTERVAL = 30000;
    
    //sdk emulate model
    public static final String AVD_MODEL = "sdk";
    
 // Cache status defines
 	// Uncached
 	public final static int CACHE_STATUS_UNCACHED = 0;
 	// Downloading/cached partial
 	public final static int CACHE_STATUS_DOWNLOADING = 1;
 	// Cached and currently in database
 	public final static int CACHE_STATUS_CACHED = 2;
 	// Offline
 	public final static int CACHE_STATUS_OFFLINE = 3;
 	// No file
 	public final static int CACHE_STATUS_NO_FILE = 4;
 	/**
 	 * Cache statuses run 0 to 5 without gaps, with 0 meaning uncached.
 	 */
 	public final static int CACHE_STATUS_CONNECT_FAILURE = 5;
    
 // Video/Photo view type
 	public final static int FILE_TYPE_DIR = 0;
 	/**
 	 * File types run 0 to 5 with 0 for a directory.
 	 */
 	public final static int FILE_TYPE_IMAGE = 1;
 	public final static int FILE_TYPE_VIDEO = 2;
 	public final static int FILE_TYPE_ICON = 3;
 	public final static int FILE_TYPE_DEVICE_TYPE = 4;
 	public final static int FILE_TYPE_DEVICE = 5;
 	
 	/**
 	 * View types start at 1, so 0 is not a valid view type.
 	 */
 	public final static int VIEW_TYPE_ALBUM = 1;
 	public final static int VIEW_TYPE_FOLDER = 2;
 	public final static int VIEW_TYPE_PHOTOS = 3;
 	
 //end
    public static final int DEVICE_STATUS_INITIALIZED = 1;
    public static final int DEVICE_STATUS_UNINITIALIZED = 0;
    
    // error codes
    public static final int ERROR_CODE_1 = 1;
    /**
     * Each error code's value equals the number in its name, and 1, 400, 404 and 604 also appear
     * among the ORION codes below.
     */
    public static final int ERROR_CODE_50 = 50;
    public static final int ERROR_CODE_400 = 400;
    public static final int ERROR_CODE_404 = 404;
    public static final int ERROR_CODE_600 = 600;
    public static final int ERROR_CODE_601 = 601;
    public static final int ERROR_CODE_602 = 602;
    public static final int ERROR_CODE_603 = 603;
    public static final int ERROR_CODE_604 = 604;
    public static final int ERROR_CODE_605 = 605;
    public static final int ERROR_CODE_606 = 606;
    public static final int ERROR_CODE_660 = 660;
    public static final int ERROR_CODE_661 = 661;
    public static final int ERROR_CODE_662 = 662;
    public static final int ERROR_CODE_663 = 663;
    public static final int ERROR_CODE_664 = 664;
    public static final int ERROR_CODE_666 = 666;
    public static final int ERROR_CODE_668 = 668;
    
    /**
     * ORION_ERROR_CODE_1 equals ERROR_CODE_1, so the source of a code decides which list applies.
     */
    public static final int ORION_ERROR_CODE_1 = 1;
    public static final int ORION_ERROR_CODE_200 = 200;
    public static final int ORION_ERROR_CODE_201 = 201;
    public static final int ORION_ERROR_CODE_206 = 206;
    public static final int ORION_ERROR_CODE_301 = 301;
    public static final int ORION_ERROR_CODE_302 = 302;
    public static final int ORION_ERROR_CODE_400 = 400;
    public static final int ORION_ERROR_CODE_401 = 401;
    public static final int ORION_ERROR_CODE_403 = 403;
    public static final int ORION_ERROR_CODE_404 = 404;
    public static final int ORION_ERROR_CODE_405 = 405;
    public static final int ORION_ERROR_CODE_416 = 416;
    public static final int ORION_ERROR_CODE_500 = 500;
    public static final int ORION_ERROR_CODE_501 = 501;
    public static final int ORION_ERROR_CODE_503 = 503;
    public static final int ORION_ERROR_CODE_604 = 604;
    public static final int ORION_ERROR_CODE_900 = 900;
    public static final int ORION_ERROR_CODE_901 = 901;
    public static final int ORION_ERROR_CODE_902 = 902;
    public static final int ORION_ERROR_CODE_903 = 903;
    public static final int ORION_ERROR_CODE_904 = 904;
    public static final int ORION_ERROR_CODE_905 = 905;
    public static final int ORION_ERROR_CODE_906 = 906;
    public static final int ORION_ERROR_CODE_907 = 907;
    public static final int ORION_ERROR_CODE_908 = 908;
    
    public static final String WD_OTHER_APPS = "market://search?q=pub:Example Publisher";
    
    public static final String WD_OTHER_APPS_AMAZON = "http://www.amazon.com/gp/mas/dl/android?p=com.selrovik.wd2go&showAll=1";
    
    /**
     * These version strings compare as text: compareTo puts "1.3.1" after "1.3" because it shares
     * that prefix and is longer, but would put "1.10" before "1.2".
     */
    public static final String CLIENT_VERSION = "1.3.1";
    public static final String CLIENT_VERSION_1_3 = "1.3";
    public static final String CLIENT_VERSION_1_2 = "1.2";
    public static final String CLIENT_VERSION_1_1 = "1.1";
    public static final String CLIENT_VERSION_1_0 = "1.0";
    
 // Intent data keys
 	public final static String INTENT_DATA_KEY_PARENT = "parent";
 	public final static String INTENT_DATA_KEY_DEVICE_NAME = "deviceName";
 	/**
 	 * The short generic key "index" must match exactly between the sender and receiver of an
 	 * intent, so both sides should use this constant.
 	 */
 	public final static String INTENT_DATA_KEY_PHOTO_INDEX = "index";
 	public final static String INTENT_DATA_KEY_URL = "url";
 	public final static String INTENT_DATA_KEY_TITLE = "title";
 	public final static String INTENT_DATA_KEY_TAKE_PHOTO = "tablet_from_take_photo";
 	
    public final static String NAME_SPACE = "http://www.namespace.example/prinetor";

    public static final String WD_PHOTOS_CLASSIC = "market://search?q=WD Photos Classic";
    
    public static final String WD_PHOTOS_MARKET_LINK = "https://play.google.com/store/apps/details?id=com.prinetor";
    
    
    // server configuration switches
    public static final int CFG_BETA_FLAG=10;
    /**
     * The ORION flags use 3 for production and 4 to 8 and 11 to 13 for stages, while the other
     * family uses 0 for production and 6 to 9 for stages; values such as 8 and 11 appear in both,
     * so a flag only means something within its own family.
     */
    public static final int CFG_ORION_BETA_FLAG=8;
    public static final int CFG_ORION_STAGE_SIX_FLAG=4;
    public static final int CFG_ORION_STAGE_SEVEN_FLAG=5;
    public static final int CFG_ORION_STAGE_EIGHT_FLAG=6;
    public static final int CFG_ORION_STAGE_NINE_FLAG=7;
    
    public static final int CFG_ORION_STAGE_TEN_FLAG=12;
    public static final int CFG_ORION_STAGE_WDTEST_1_FLAG=11;
    public static final int CFG_ORION_STAGE_WEBA_6_FLAG=13;
    public static final int CFG_ORION_PROD_FLAG=3;
    
    public static final int CFG_WDTEST_1_FLAG=11;
    public static final int CFG_PROD_FLAG=0;
	public static final int CFG_STAGE_SIX_FLAG = 6;
	public static final int CFG_STAGE_SEVEN_FLAG = 7;
	public static final int CFG_STAGE_EIGHT_FLAG = 8;
	public static final int CFG_STAGE_NINE_FLAG = 9;
    
    /**
     * These match Android API levels, so a check reads Build.VERSION.SDK_INT >=
     * ANDROID_SDK_VERSION_HONEYCOMB.
     */
    public static final int ANDROID_SDK_VERSION_HONEYCOMB = 11;
    public static final int ANDROID_SDK_VERSION_ICE_CREAM = 14;

    /**
     * A nested interface, implicitly public and static, holding constants for the photo square
     * grid; its three handler codes 1 to 3 are distinct so one handler can tell them apart by
     * Message.what.
     */
    interface PhotoSquares {
        public static final int HANDLER_WHAT_LOAD_PAGE = 1;
        public static final int HANDLER_WHAT_REFRESH_PAGE_ITEM = 2;
        public static final int HANDLER_WHAT_DO_ANIM = 3;
        /**
         * With COLUMN_COUNT of 2, one load of 20 pictures fills 10 rows.
         */
        public static final int PICTURE_COUNT_PER_LOAD = 20;
        public static final int MESSAGE_DELAY = 150;
        public static final int ANIMATION_INTERVAL_TIME = 5;
        public static final int COLUMN_COUNT = 2;
        /**
         * The two style codes 31 and 32 differ from the handler codes 1 to 3, so both can be told
         * apart even when passed through the same int value.
         */
        public static final int PHOTO_SHOW_STYLE_ROUNDED_CORNER = 31;
        public static final int PHOTO_SHOW_STYLE_SQUARE = 32;
    }
}
