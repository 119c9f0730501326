/*
 * Keeps single sign-on settings (company name, user name, ticket validity, authentication time and
 * renew time) in one private SharedPreferences file, shared through a lazily created process-wide
 * instance. Every setter writes through the one editor made at construction and commits at once,
 * so a later getter sees the value. Getters read the same preferences and return null for an unset
 * string and 0 for an unset long.
 */
package com.sec.android.service.singlesignon.SecurityManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.android.service.singlesignon.utility.Utility;

import java.io.File;

public class EnterpriseSecurityManagerPrefs {

	private static final String COMPANY_NAME = "companyNamePrefs";
	private static final String KRB_SSO_PREFS = "KRB_SSO_PREFS";
	private static final String CLASS_NAME = "EnterpriseSecurityManagerPrefs";
	private static final String TKT_VALIDITY = "tktValidity";
	private static final String AUTH_TIME = "authTime";
	private static final String RENEW_TIME = "renewTime";
	private static final String USERNAME = "userName";
	private static EnterpriseSecurityManagerPrefs sEnterpriseSecurityManagerPrefs;

	/**
	 * Synchronized so that concurrent first calls create only one instance; the context from the
	 * first call is kept and later contexts are ignored.
	 */
	public static synchronized EnterpriseSecurityManagerPrefs getInstance(
			Context context) {
		if (sEnterpriseSecurityManagerPrefs == null) {
			sEnterpriseSecurityManagerPrefs = new EnterpriseSecurityManagerPrefs(
					context);
		}
		return sEnterpriseSecurityManagerPrefs;

	}

	private Context mContext;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences edmSharedPrefs;

	private EnterpriseSecurityManagerPrefs(Context context) {

		if (edmSharedPrefs == null && prefsEditor == null) {
			mContext = context;
			edmSharedPrefs = mContext.getSharedPreferences(KRB_SSO_PREFS, Context.MODE_PRIVATE);
			prefsEditor = edmSharedPrefs.edit();
		}

	}

	public String getCompanyName() {
		return edmSharedPrefs.getString(COMPANY_NAME, null);
	}

	public void setCompanyName(String companyName) {
		prefsEditor.putString(COMPANY_NAME, companyName).commit();
	}

	public boolean deleteEnterpriseSecurityManagerPrefs() {
		// The result reflects only the commit of the emptied preferences. The later call to
		// Utility.deleteSubFolders with the app's shared_prefs path does not change it.
		boolean deleteStatus = prefsEditor.clear().commit();
		Utility.deleteSubFolders(mContext, mContext.getApplicationInfo().dataDir
				+ File.separator + "shared_prefs");

		return deleteStatus;
	}
	
	public void setTicketValidity(long tktValidity) {
		prefsEditor.putLong(TKT_VALIDITY, tktValidity).commit();
	}
	
	public long getTicketValidity() { 
		return edmSharedPrefs.getLong(TKT_VALIDITY, 0);
	}
	
	public void setAuthenticationTime(long authTime) {
		prefsEditor.putLong(AUTH_TIME, authTime).commit();
	}
	
	public long getAuthenticationTime() { 
		return edmSharedPrefs.getLong(AUTH_TIME, 0);
	}
	
	public void setRenewTime(long authTime) {
		prefsEditor.putLong(RENEW_TIME, authTime).commit();
	}
	
	public long getRenewTime() {
		return edmSharedPrefs.getLong(RENEW_TIME, 0);
	}
	
	public void setUserName(String userName) {
		prefsEditor.putString(USERNAME, userName).commit();
	}
	
	public String getUserName() {
		return edmSharedPrefs.getString(USERNAME, null);
	}
}
