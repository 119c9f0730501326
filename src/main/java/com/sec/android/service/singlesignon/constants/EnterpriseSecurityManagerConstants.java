/*
 * String keys for sign-on configuration data, customer branding and the user folder, plus the
 * lowest container ID value.
 */
package com.sec.android.service.singlesignon.constants;

public class EnterpriseSecurityManagerConstants {

	public static final int CONTAINER_MIN_ID = 100;

	public static final String SSO_IDP_CONF_DATA = "SSO_IDP_CONF_DATA";
	public static final String SSO_KRB_CONF_DATA = "SSO_KRB_CONF_DATA";

	public static final String SSO_CUSTOMER_LOGO = "SSO_CUSTOMER_LOGO";
	public static final String SSO_CUSTOMER_NAME = "SSO_CUSTOMER_NAME";

	public static final String USER_FOLDER = "user";

}
