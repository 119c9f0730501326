package com.sec.android.service.singlesignon.constants;

import android.content.Context;

import com.sec.android.service.singlesignon.R;

/**
 * Error constants used in the entire SSO service.
 */

public class ErrorConstants {

	// Kerberos AS (Authentication server) error codes
	public static final long KRB5KDC_ERR_C_PRINCIPAL_UNKNOWN = -1765328378L;
	/**
	 * Every code here lies within int range (e.g. -1765328378 > -2147483648), so the int casts in
	 * getErrorMessage keep them exact.
	 */
	public static final long KRB5KDC_ERR_PREAUTH_FAILED = -1765328360L;
	public static final long KRB5KDC_ERR_CLIENT_REVOKED = -1765328366L;
	public static final long KRB5KDC_ERR_KEY_EXP = -1765328361L;
	// Kerberos TGS(Token Granting Server) error codes
	public static final long KRB5KRB_AP_ERR_TKT_EXPIRED = -1765328352L;
	public static final long KRB5KRB_AP_ERR_TKT_NYV = -1765328351L;
	public static final long KRB5KRB_AP_ERR_SKEW = -1765328347L;
	public static final long KRB5KDC_ERR_NEVER_VALID = -1765328373L;

	// kdc unreachable - Could not contact the Kerberos service.
	public static final long KRB5_KDC_UNREACH = -1765328228L;
	// cc not found - No credentials found.
	public static final long KRB5_CC_NOTFOUND = -1765328243L;
	// Credential cache file not found.
	public static final long KRB5_FCC_NOFILE = -1765328189L;
	// Invalid GSS service
	public static final long SSO_ERR_GSS_SERVICE_INVALID = -1765327003L;
	// Requested service invalid
	public static final long SSO_ERR_REQ_SERVICE_INVALID = -1765327002L;
	// Latch Exception
	public static final long SSO_ERR_LATCH_FAILED = -1765327005L;
	// Session information add failure
	public static final long SSO_ERR_SESSION_ADDITION_FAILED = -1765327004L;
	// TGT fetch failure
	public static final long SSO_ERR_TGT_FETCH_FAILED = -1765327006L;
	// No network connection Message
	public static final long SSO_ERR_NETWORK_CONNECTION_NOTFOUND = -1765327007L;
	// Service Forceclosed
	public static final long SSO_ERR_SERVICE_FORCECLOSED = -1765327008L;
	// Invalid value of token type
	public static final long SSO_ERR_TOKEN_TYPE_INVALID = -1765327009L;
	//application not whitelisted
	public static final long SSO_ERR_APP_NOT_WHITELISTED = -1765327001L;

	// Invalid SAML request
	public static final long SAML_ERR_SAML_REQUEST_INVALID = -1765326001L;

	// IdP location fetch failed
	public static final long SAML_ERR_IDPLOCATION_FETCH_FAILED = -1765326002L;

	// Error returned when Authentication is failed in the SAML Module
	public static final long SAML_ERR_AUTH_GENERIC_FAILED = -1765326003L;

	// Error returned when the Entity string in Response packet is invalid
	public static final long SAML_ERR_RESPONSE_IN_ENTITYSTRING_INVALID = -1765326004L;

	// Error returned when the Entity string in Request packet is invalid
	public static final long SAML_ERR_ENTITYSTRING_INVALID = -1765326005L;

	// Error returned when the Entity string doesn't match the IdP Name
	public static final long SAML_ERR_IDP_MISMATCH = -1765326006L;

	// SSL response exception
	public static final long SAML_ERR_SSL_RESPONSE_EXCEPTION = -1765326007L;

	// SAML data extraction failed
	public static final long SAML_ERR_DATA_EXTRACTION_FAILED = -1765326008L;

	// SAML Request processing failed
	public static final long SAML_ERR_PROCESSING_FAILED = -1765326009L;

	/**
	 * Maps an error code to a message for the user. Any code not listed, such as
	 * KRB5KDC_ERR_CLIENT_REVOKED or KRB5KRB_AP_ERR_TKT_EXPIRED, gets the contact-the-administrator
	 * text.
	 */
	public static String getErrorMessage(Context context, int errorCode) {
		String error;
		switch (errorCode) {
		case (int) KRB5KDC_ERR_C_PRINCIPAL_UNKNOWN:
		case (int) KRB5KDC_ERR_PREAUTH_FAILED:
			error = context.getResources().getString(
					R.string.incorrect_ad_username_or_password_error);
			break;
		case (int) KRB5KRB_AP_ERR_SKEW:
		case (int) KRB5KDC_ERR_NEVER_VALID:
			error = context.getResources().getString(
					R.string.clock_skew_error);
			break;
		case (int) KRB5KDC_ERR_KEY_EXP:
			error = context.getResources().getString(
					R.string.password_expired_error);
			break;
		// The SSO network error and an unreachable KDC are shown as the same message.
		case (int) SSO_ERR_NETWORK_CONNECTION_NOTFOUND:
		case (int) KRB5_KDC_UNREACH:
			error = context.getResources().getString(
					R.string.no_network_connection_error);
			break;
		case (int) SSO_ERR_APP_NOT_WHITELISTED:
			error = context.getResources().getString(R.string.application_not_whitelisted_error);
			break;
		// Every SAML error collapses into one generic message.
		case (int) SAML_ERR_AUTH_GENERIC_FAILED:
		case (int) SAML_ERR_DATA_EXTRACTION_FAILED:
		case (int) SAML_ERR_ENTITYSTRING_INVALID:
		case (int) SAML_ERR_IDPLOCATION_FETCH_FAILED:
		case (int) SAML_ERR_IDP_MISMATCH:
		case (int) SAML_ERR_PROCESSING_FAILED:
		case (int) SAML_ERR_RESPONSE_IN_ENTITYSTRING_INVALID:
		case (int) SAML_ERR_SAML_REQUEST_INVALID:
		case (int) SAML_ERR_SSL_RESPONSE_EXCEPTION:
			error = context.getResources().getString(R.string.saml_authentication_generic_error);
			break;
		default:
			error = context.getResources().getString(R.string.contact_sysadmin_and_tryagain);
			break;
		}
		return error;
	}
}
