package com.sec.android.service.singlesignon.constants;

public class StatusCodes {

	/**
	 * Same 0 and 1 values as SingleSignOnConstants.SUCCESS and FAILURE.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	//In case if the calling application is not whitelisted
	public static final int APPLICATION_NOT_WHITELISTED = 2;
}
