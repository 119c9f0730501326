/*
 * Constants for the SAML path: an intent action, cookie storage keys, URL scheme and prefix
 * strings, the marker for the IdP URL list in the configuration file, and SSL validation states.
 */
package com.sec.android.service.singlesignon.constants;

public class SAMLConstants {
	
	// Intent action strings.
	public static final String SSL_VALIDATION = "android.intent.action.SSL_VALIDATION";

	// Cookie management constants
	public static final String COOKIE_STORE_SHARED_PREF = "CookieStoreSharedPref";
	/**
	 * Each cookie key combines the prefix below with a cookie name.
	 */
	public static final String COOKIE_STORE_NAME_COLUMN = "names";
	public static final String COOKIE_NAME_PREFIX = "cookie_";

	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String WWW = "www.";
	public static final String HTTP_SERVICE_NAME_PREFIX = "http@";

 	public static final String URL_SCHEME_SEPERATOR = "://";

	// IDP url constants
	public static final String IDP_URL_LIST_INDICATOR_IN_SAML_CONFIGURATION_FILE = "[IDPLocationURL]";

	public static final String SAML_USER_DETAILS = "android.intent.action.SAML_USER_DETAILS";

	// SSL validation status
	public static final long SSL_VALIDATION_NOT_DONE = 0;
	/**
	 * The four SSL validation states are distinct longs from 0 to 3.
	 */
	public static final long SSL_VALIDATION_VERIFIED_CONTINUE = 1;
	public static final long SSL_VALIDATION_IO_ERROR = 2;
	public static final long SSL_VALIDATION_VERIFIED_DONTCONTINUE = 3;
}
