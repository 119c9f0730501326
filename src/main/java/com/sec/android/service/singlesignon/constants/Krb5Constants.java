package com.sec.android.service.singlesignon.constants;

public class Krb5Constants {
	
	public static final String LIBDEFAULTS_TICKET_LIFETIME = "ticket_lifetime";
	public static final String LIBDEFAULTS_RENEW_LIFETIME = "renew_lifetime";
	
	/**
	 * Defaults for the two libdefaults keys above: one day and thirty days.
	 */
	public static final String DEFAULT_TICKET_LIFETIME = "1d";
	public static final String DEFAULT_RENEW_LIFETIME = "30d";

	public static final String LOGIN_TO_SSO_SERVICE = "android.intent.action.LOGIN_TO_SSO_SERVICE";
	public static final String USER_DETAILS = "android.intent.action.USER_DETAILS";
	public static final String FORCED_LOGIN_ACTIVITY_CLOSURE = "android.intent.action.FORCED_LOGIN_ACTIVITY_CLOSURE";
	public static final String TO_LOGIN_ACTIVITY_FROM_SERVICE = "android.intent.action.TO_LOGIN_ACTIVITY_FROM_SERVICE";

	// Key to extract the username from the bundle which is sent by the login
	// activity to the authenticate function in the service.
	public static final String USERNAME = "USERNAME";
	// Key to extract the password from the bundle which is sent by the login
	// activity to the authenticate function in the service.
	public static final String PASSWORD = "PASSWORD";

	// Time left before the TGT expires at which it is renewed.
	public static final long TGT_RENEW_THRESHOLD_TIME = 600000;

	// Ticket request types.
	public static final int REQUEST_NEW_TKT = 0;
	/**
	 * Only these two request types exist, and their values must stay distinct.
	 */
	public static final int REQUEST_RENEW_TKT = 1;

	// Pattern for host based service names.
	// Example: http@host.example
	public static final String SERVICENAME_PATTERN_HOST_BASED = "^([a-zA-Z]+)@[A-Za-z0-9-]+((\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})([:]{1}[0-9]{2,5}){0,1}){0,1}$";
	// Pattern for NT style service names.
	// Example: http/host.example
	public static final String SERVICENAME_PATTERN_NT_USER = "^([a-zA-Z]+)/[A-Za-z0-9-]+((\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})([:]{1}[0-9]{2,5}){0,1}){0,1}$";

	//Patterns for filtering conf file
	public static final String CONF_COMMENT_PATERN = "(#|;).*";
}
