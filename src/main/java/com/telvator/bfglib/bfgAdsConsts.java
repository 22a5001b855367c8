/*
 * Holds the fixed strings and integer codes that the ads code shares: the names of stored
 * settings, the keys read from an ad package dictionary and from a package inquiry response, the
 * accepted values for ad type, display side and effect, the origin codes, and the notification
 * names. None of it has behaviour. Each value matters only as the exact key or code that another
 * piece of code reads or compares. Changing a value therefore changes what that other code looks
 * up.
 */
package com.telvator.bfglib;

public class bfgAdsConsts {

    public static final String BFGADS_FILENAME_BFGADS_RESOURCES = "bfgads_resources.zip";
    public static final String BFGADS_RESOURCE_IAD_TEMPLATE = "bfgads_iad_template.png";

    //////////////////////////////////////////////////////////////////////////
    // default settings
    //////////////////////////////////////////////////////////////////////////
    public static final String BFGADS_SETTING_UPDATERACTIVE = "updater_active";
    public static final String BFGADS_SETTING_TEMPFILE_VERSION = "tempfile_version";
    public static final String BFGADS_SETTING_CURRENT_TEMPFILE = "current_tempfile";
    public static final String BFGADS_SETTING_CURRENT_TEMPFILE_MD5 = "tempfile_md5";
    public static final String BFGADS_SETTING_CURRENT_PACKAGE_MD5 = "package_md5";
    public static final String BFGADS_SETTING_PACKAGECOUNTER = "package_counter";
    public static final String BFGADS_SETTING_CURRENTPACKAGE = "package";
    public static final String BFGADS_SETTING_CURRENTVERSION = "version";
    /**
     * bfgAdsController.initWithActivity reads this setting with bfgSettings.get and casts it to
     * Vector<String>. Whatever is stored under this key must be a Vector or null, or that cast
     * throws ClassCastException.
     */
    public static final String BFGADS_SETTING_ALLOWEDADTYPES = "allowed_ad_types";
    public static final String BFGADS_SETTING_NEXTPACKAGE_SHUTDOWN_TIME = "package_check_shutdown";
    public static final String BFGADS_SETTING_NEXTPACKAGE_INTERVAL = "next_package_check_interval";
    public static final String BFGADS_SETTING_IMMEDIATE_CHECK_ON_WIFI = "immediate_check_wifi";
    /**
     * bfgAdsController.initWithActivity reads this once with a default of false. When it is true,
     * the controller sets up nothing and every field keeps its default value.
     */
    public static final String BFGADS_SETTING_ADS_DEACTIVATED = "ads_deactivated";

    //////////////////////////////////////////////////////////////////////////
    // ad package dictionary keys
    //////////////////////////////////////////////////////////////////////////

    public static final String BFGADS_AD_IMAGES = "images";
    public static final String BFGADS_AD_POSITIONING = "positioning";
    public static final String BFGADS_AD_POSITIONING_OFFSET = "offset";
    public static final String BFGADS_AD_POSITIONING_DISPLAY_FROM = "display_from";
    public static final String BFGADS_AD_POSITIONING_EFFECT = "effect";
    public static final String BFGADS_AD_TYPE = "type";
    public static final String BFGADS_AD_WEIGHT = "weight";
    public static final String BFGADS_AD_IDENTIFIER = "identifier";
    public static final String BFGADS_AD_APPSTORE_URL = "appstore_url";
    public static final String BFGADS_AD_BEGIN = "start_datetime";
    public static final String BFGADS_AD_END = "end_datetime";

    public static final String BFGADS_AD_PORTRAIT = "UIDeviceOrientationPortrait";
    public static final String BFGADS_AD_LANDSCAPE = "UIDeviceOrientationLandscape";

    public static final String BFGADS_AD_TYPE_APPLE = "apple";
    public static final String BFGADS_AD_TYPE_BFG = "bfg";

    /**
     * These are the text forms of the display side. bfgAdsController does not compare against
     * them; it compares its int origin field with the BFGADS_ORIGIN codes further down.
     */
    public static final String BFGADS_AD_DISPLAY_FROM_TOP = "top";
    public static final String BFGADS_AD_DISPLAY_FROM_BOTTOM = "bottom";

    /**
     * bfgAdsController.loadAnimationByName tells apart only the literals "slide" and "alpha".
     * Every other effect name here, such as "scale" or "flip_vertical", falls through to
     * animationNone.
     */
    public static final String BFGADS_AD_EFFECT_ALPHA = "alpha";
    public static final String BFGADS_AD_EFFECT_SLIDE = "slide";
    public static final String BFGADS_AD_EFFECT_SCALE = "scale";
    public static final String BFGADS_AD_EFFECT_ROTATE_RIGHT = "rotate_right";
    public static final String BFGADS_AD_EFFECT_ROTATE_LEFT = "rotate_left";
    public static final String BFGADS_AD_EFFECT_SCROLL_RIGHT = "scroll_right";
    public static final String BFGADS_AD_EFFECT_SCROLL_LEFT = "scroll_left";
    public static final String BFGADS_AD_EFFECT_FLIP_HORIZ_RIGHT = "flip_horiz_right";
    public static final String BFGADS_AD_EFFECT_FLIP_HORIZ_LEFT = "flip_horiz_left";
    public static final String BFGADS_AD_EFFECT_FLIP_VERTICAL = "flip_vertical";

    public static final String BFGADS_AD_PATH_RULES = "rules";           // ad entry in rules

    public static final String BFGADS_URL_PROTOCOL = "action";

    //////////////////////////////////////////////////////////////////////////
    // keys for global objects in ad package dictionary
    //////////////////////////////////////////////////////////////////////////

    public static final String BFGADS_GLOBAL_TIMEBETWEENADS   = "time_between_ads";
    /**
     * bfgAdsController reads the time between ads and the display length through the package
     * getters gettimeBetweenAds and getdisplayLength. It multiplies each by 1000 before comparing
     * it with millisecond differences, so the controller treats both as seconds.
     */
    public static final String BFGADS_GLOBAL_TRANSITIONTIME   = "transition_time";
    public static final String BFGADS_GLOBAL_DISPLAY_LENGTH   = "display_length";
    public static final String BFGADS_GLOBAL_ADSLIST          = "ads";
    /**
     * This is the same string "images" as BFGADS_AD_IMAGES, so the two constants pick out the same
     * key in any map.
     */
    public static final String BFGADS_AD_IMAGES_DICTIONARY    = "images";

    //////////////////////////////////////////////////////////////////////////
    // keys for global objects in package inquiry response
    //////////////////////////////////////////////////////////////////////////

    public static final String BFGADS_INQUIRY_NEXT_CHECKTIME           = "next_check_time";
    /**
     * This is the same string as BFGADS_SETTING_ALLOWEDADTYPES. Likewise, the MD5 and wifi keys
     * below equal their setting counterparts, so each pair addresses the same map key unless one
     * side is edited alone.
     */
    public static final String BFGADS_INQUIRY_ALLOWEDADTYPES           = "allowed_ad_types";
    public static final String BFGADS_INQUIRY_PACKAGE_MD5              = "package_md5";
    public static final String BFGADS_INQUIRY_PACKAGE_URL              = "package_url";
    public static final String BFGADS_INQUIRY_PACKAGE_VERSION          = "package_version";
    public static final String BFGADS_INQUIRY_IMMEDIATE_CHECK_ON_WIFI  = "immediate_check_wifi";
    public static final int BFGADS_INQUIRY_TIMEOUT                      = 30;

    //////////////////////////////////////////////////////////////////////////
    // bfg defines
    //////////////////////////////////////////////////////////////////////////
    public static final int BFGADS_ORIGIN_DEFAULT      = 0;       // no origin specified, use default
    /**
     * bfgAdsController checks only for TOP, which pins the ad to the top of its container.
     * DEFAULT, BOTTOM and any other value all align it to the bottom. The same int is also handed
     * to every animation's startAnimation call.
     */
    public static final int BFGADS_ORIGIN_TOP          = 1;       // origin defined as top
    public static final int BFGADS_ORIGIN_BOTTOM       = 2;       // origin defined as bottom

    //////////////////////////////////////////////////////////////////////////
    // bfg ads notifications
    //////////////////////////////////////////////////////////////////////////
    public static final String BFGADS_NOTIFICATION_TAPACTION = "BFGADS_NOTIFICATION_TAPACTION";
    /**
     * Each notification name equals its constant's own identifier, the same pattern that
     * BFGBRANDING_NOTIFICATION_COMPLETED follows in the branding screen.
     */
    public static final String BFGADS_NOTIFICATION_APPLEAD_STARTED = "BFGADS_NOTIFICATION_APPLEAD_STARTED";
    public static final String BFGADS_NOTIFICATION_APPLEAD_FAILED = "BFGADS_NOTIFICATION_APPLEAD_FAILED";
    public static final String BFGADS_NOTIFICATION_APPLEAD_FINISHED = "BFGADS_NOTIFICATION_APPLEAD_FINISHED";
    public static final String BFGADS_NOTIFICATION_ADPACKAGE_UPDATED = "BFGADS_NOTIFICATION_ADPACKAGE_UPDATED";
    public static final String BFGADS_NOTIFICATION_ADPACKAGE_RESET = "BFGADS_NOTIFICATION_ADPACKAGE_RESET";

}
