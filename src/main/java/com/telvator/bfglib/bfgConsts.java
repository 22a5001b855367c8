/*
 * Holds the library's fixed strings: store and website URLs, keys passed to the application,
 * placeholder tokens, and server URL and POST-body templates built from those tokens. Each
 * template is joined by compile-time concatenation, so the token text appears literally inside it,
 * and changing a token's value changes every template that uses it. Tokens sit in positions where
 * a real value belongs, such as the server base, a query value or part of a host name.
 */
package com.telvator.bfglib;

public class bfgConsts {
	// ------------------------------------------------------------------------
	//  Non-configurable library constants and files
	// ------------------------------------------------------------------------
	static final String kPathSeparator = "/";
	/**
	 * Joins a base URL to its query string; each query template below writes "?" inline instead of
	 * using this constant.
	 */
	static final String kQueryStringSeparator = "?";

    /**
     * Google Play web endpoints: one for store searches and one for a single app's details page.
     */
    static final String kGooglePlaySearchAppsURL = "http://play.google.com/store/search";
    static final String kGooglePlayProductDetailsURL = "http://play.google.com/store/apps/details";
    
    /** Google Base URL for Game Collection*/
    static final String kGooglePlayCollection = "http://play.google.com/store/apps/collection";
    

	// Amazon App Store constants
	static final String kAmazonRetailWebsiteURL = "http://www.amazon.com/gp/mas/dl/android";

	/** OS Info */
	static final String kOSInfo = "android";
	
	/** LinkShare host string*/
	public static final String BFG_HOST_LINKSHARE = "click.linksynergy.com";

	/** Key to pass bundle identifier suffix to application*/
	public static final String BFG_U1LINK_BUNDLEIDSUFFIX = "BFGLIBBUNDLEIDSUFFIX";
	
	/** Key to pass UDID to application*/
	public static final String BFG_U1LINK_UDID = "BFGLIBUDID";
	
	/** Key to pass source type to prefill in the account creation */
	public static final String BFG_U1LINK_SOURCE_TYPE = "BFGLIBSOURCETYPE";

    /**
     * App-store name the library uses when no other store is chosen; the Amazon and Google support
     * IDs below are kept per store.
     */
    public static final String DEFAULT_APPSTORE = "google";
    public static final String BFGCONST_AMAZON_SUPPORT_ID = "1873";
   	public static final String BFGCONST_GOOGLE_SUPPORT_ID = "1801";

	// Variable placeholder library constants (do not modify)
	public static final String VAR_BUNDLE_ID_SUFFIX = "VAR_BUNDLE_ID_SUFFIX";
	/**
	 * The token texts must stay distinct from each other; VAR_BUNDLE_ID_SUFFIX begins with the
	 * text of VAR_BUNDLE_ID, so a plain textual replace of VAR_BUNDLE_ID would also match inside
	 * it.
	 */
	public static final String VAR_RESOLUTION   = "VAR_RESOLUTION";
	public static final String VAR_UDID         = "VAR_UDID";
	public static final String VAR_GAME_TITLE   = "VAR_GAME_TITLE";
	public static final String VAR_BUNDLE_ID    = "VAR_BUNDLE_ID";
	public static final String VAR_BFG_VER      = "VAR_BFG_VER";
	public static final String VAR_BFG_USEWEBP  = "VAR_BFG_USEWEBP";
	public static final String VAR_PACKAGE_VER  = "VAR_PACKAGE_VER";
	public static final String VAR_LANGUAGE     = "VAR_LANGUAGE";
	public static final String VAR_FIRST_TIME   = "VAR_FIRST_TIME";
	public static final String VAR_SERVER       = "VAR_SERVER";
	public static final String VAR_APP_STORE    = "VAR_APP_STORE";
	public static final String VAR_TIMESTAMP_PST = "VAR_TIMESTAMP_PST";
	public static final String VAR_TIMESTAMP_CUR = "VAR_TIMESTAMP_CUR";
	/**
	 * A format pattern rather than a token: it prints an int as eight zero-padded lowercase hex
	 * digits, e.g. 31 becomes "0000001f".
	 */
	public static final String VAR_BFG_VER_FMT  = "%08x";
	public static final String VAR_API_KEY      = "VAR_API_KEY";
	public static final String VAR_PAYLOAD      = "VAR_PAYLOAD";
	public static final String VAR_PROD_ID      = "VAR_PROD_ID";

	public static final String VAR_COUNTRY_CODE   = "VAR_COUNTRY_CODE";
	public static final String VAR_SUPPORT_ID     = "VAR_SUPPORT_ID";


	// ------------------------------------------------------------------------
	//  Non-configurable library URLs (do not modify)
	// ------------------------------------------------------------------------

	public static final String BFG_DEFAULT_SETTINGS = "bfg_default_settings.json";
	// game specific promo dashboard (GSP)
	public static final String BFGCONST_GAME_RESOURCES = "bfgpromodashboard_gamespecific.zip";
	// global default promo dashboard (GDN)
	public static final String BFGCONST_GDN_RESOURCES = "bfgpromodashboard_resources.zip";
	/**
	 * Scheme and domain are kept apart, and each domain value starts with "//", the authority part
	 * that follows a scheme and colon; the _DBG values form the matching pair for the QA server.
	 */
	public static final String BFGCONST_SERVERSCHEME = "https";
	public static final String BFGCONST_SERVERSCHEME_DBG = "http";
	public static final String BFGCONST_SERVERDOMAIN = "//mobileservices.gamehost.example";
	public static final String BFGCONST_SERVERDOMAIN_DBG = "//mobileservices.qa.gamehost.example";
	/**
	 * Unlike the entries above, the device-ID server values already include their scheme.
	 */
	public static final String BFGCONST_BFGUDID_SERVER = "https://deviceservices.gamehost.example";
	public static final String BFGCONST_BFGUDID_SERVER_DBG = "http://deviceservices.qa.gamehost.example";
	/**
	 * The server base is the single VAR_SERVER token, so the same path works against either
	 * domain.
	 */
	public static final String BFGCONST_STATS_SERVER = VAR_SERVER+"/stats.php";
	/**
	 * A form-encoded POST body of four key=token pairs joined by "&".
	 */
	public static final String BFGCONST_STATS_POST_BODY = "apiKey="+VAR_API_KEY+"&payload="+VAR_PAYLOAD+
														  "&bfglib="+VAR_BFG_VER+"&bfgudid="+VAR_UDID;
	public static final String BFGCONST_BFGUDID_POST_BODY = "apiKey="+VAR_API_KEY+"&payload="+VAR_PAYLOAD;

	/**
	 * Query templates put "?" right after the path and "&" between the remaining key=token pairs;
	 * here the datetime value is the VAR_FIRST_TIME token.
	 */
	public static final String BFGCONST_UDID_SERVER    = VAR_SERVER+"/udid_check.php?"+
														 "bfgudid="+VAR_UDID+
														 "&title="+VAR_GAME_TITLE+
														 "&id="+VAR_BUNDLE_ID+
														 "&bfglib="+VAR_BFG_VER+
														 "&datetime="+VAR_FIRST_TIME;
	/**
	 * The platform value is taken from kOSInfo at compile time, so this template already reads
	 * "platform=android" and has no token there.
	 */
	public static final String BFGCONST_STARTUP_SERVER = VAR_SERVER+"/3/startup.php?"+
														 "bfglib="+VAR_BFG_VER+
														 "&package_version="+VAR_PACKAGE_VER+
														 "&language="+VAR_LANGUAGE+
														 "&id="+VAR_BUNDLE_ID+
														 "&bfgudid="+VAR_UDID+
														 "&resolution="+VAR_RESOLUTION+
														 "&platform="+kOSInfo+
														 "&app_store="+VAR_APP_STORE+
														 "&webp="+VAR_BFG_USEWEBP;
	public static final String BFGCONST_PROMO_SERVER   = VAR_SERVER+"/3/promo.php?"+
														 "bfgudid="+VAR_UDID+
														 "&bfglib="+VAR_BFG_VER+
														 "&platform="+kOSInfo+
														 "&app_store="+VAR_APP_STORE+
														 "&resolution="+VAR_RESOLUTION;
	public static final String BFGCONST_AD_SERVER      = VAR_SERVER+"/ad_link.php?"+
														 "bfgudid="+VAR_UDID+
														 "&gameid="+VAR_BUNDLE_ID+
														 "&resolution="+VAR_RESOLUTION+
														 "&bfglib="+VAR_BFG_VER;
	/**
	 * The datetime value is the VAR_TIMESTAMP_PST token; VAR_TIMESTAMP_CUR is not used by any
	 * template here.
	 */
	public static final String BFGCONST_IAP_SERVER     = VAR_SERVER+"/2/iap_notification.php?"+
														 "bfgudid="+VAR_UDID +
														 "&id="+VAR_PROD_ID +
														 "&bfglib="+VAR_BFG_VER +
														 "&datetime="+VAR_TIMESTAMP_PST;
	/**
	 * The country-code token is part of the host name rather than the path, and the support ID
	 * goes into the "rn" parameter.
	 */
	public static final String BFGCONST_SUPPORT_URL    = "http://www."+VAR_COUNTRY_CODE+".gamehost.example/help/index.html" +
														 "?rn="+VAR_SUPPORT_ID+"&" +
														 "style=mobile";
	public static final String BFGCONST_TERMS_URL      = "http://www."+VAR_COUNTRY_CODE+".gamehost.example/company/terms.html";
	public static final String BFGCONST_PRIVACY_URL    = "http://www."+VAR_COUNTRY_CODE+".gamehost.example/company/privacy.html";

	/**
	 * Key name used for an array that has no name of its own.
	 */
	public static final String BFG_ANONYMOUS_ARRAY_KEYNAME = "unnamed-array";
}
