package com.sec.android.service.singlesignon.constants;

import com.sec.android.service.singlesignon.session.SessionInfo;

/**
 * SingleSignOnService module constants.
 */
public class SingleSignOnConstants {

	public enum DeviceType {
		PHONE, TVDPI, TABLET;
	}

	public static final int SUCCESS = 0;
	// Session ID error values.
	public static final int SESSION_ID_NOT_FOUND = -1;
	/**
	 * This is a null sentinel, so callers compare with null rather than calling methods on it.
	 */
	public static final SessionInfo SESSION_INFO_NOT_FOUND = null;

	// File size and number of files to be used in internallogging.
	public static final int LOG_FILE_SIZE = 512 * 1024;
	/**
	 * 512 * 1024 = 524288 bytes per log file; two files total 1048576 bytes.
	 */
	public static final int LOG_FILE_COUNT = 2;
	public static final String SINGLE_SIGN_ON_SERVICE_FILE_LOGGER = "SINGLE_SIGN_ON_SERVICE_FILE_LOGGER";
	public static final String FILE_ENCODING = "UTF-8";

	// Success and failure codes used in the service and login activity.
	public static final int FAILURE = 1;
	public static final String TOKEN_NOT_GENERATED = null;

	// Flags used to indicate the severity of the log and trace messages.
	public static final char VERBOSE = 'V';
	public static final char DEBUG = 'D';
	public static final char INFO = 'I';
	public static final char WARN = 'W';
	public static final char ERROR = 'E';
	public static final String STATUS_CODE = "STATUS_CODE";
	
	public static final String EMPTY_STRING = "";
	public static final String EQUALS_SIGN = "=";

	//****************************************
	//Logging switches
	public static final boolean ALLOW_TRACE_FILE_LOGGING = false; 
	public static final boolean ALLOW_LOGCAT_LOGGING = true; 
	public static final boolean ALLOW_INTERNAL_FILE_LOGGING = true;
	//****************************************
	
	//Flag for indication if the sessionId is present
	public static final int NO_VALUE = -1;
	/**
	 * Shares the -1 value of SESSION_ID_NOT_FOUND.
	 */
	public static final int SESSION_ID_NOT_PRESENT = NO_VALUE;
	
}
