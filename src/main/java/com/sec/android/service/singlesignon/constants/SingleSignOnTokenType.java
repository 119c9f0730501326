/*
 * Integer codes naming the two token types, Kerberos and SAML.
 */
package com.sec.android.service.singlesignon.constants;

public class SingleSignOnTokenType {
	
	public static final int KERBEROS = 0;
	public static final int SAML = 1;
}
