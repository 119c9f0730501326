/*
 * Holds the intent action strings used to bind to the single sign-on service, one for each kind of
 * client named in the constants.
 */
package com.sec.android.service.singlesignon.constants;

public class Constants {

	// Intent actions used to bind to the SSO service.
	public static final String SSO_INTENT_ACTION_GENERIC = "com.sec.android.service.singlesignon.genericssoconnection";

	public static final String SSO_INTENT_ACTION_APPLICATION = "com.samsung.safe.auth";

	public static final String SSO_INTENT_ACTION_MDM = "com.samsung.safe.auth.mgmt2";

	public static final String SSO_INTENT_ACTION_KRB = "com.samsung.krb.auth";
	
}
