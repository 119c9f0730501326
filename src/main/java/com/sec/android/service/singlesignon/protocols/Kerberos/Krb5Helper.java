package com.sec.android.service.singlesignon.protocols.Kerberos;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManager;
import com.sec.android.service.singlesignon.constants.EnterpriseSecurityManagerConstants;
import com.sec.android.service.singlesignon.constants.Krb5Constants;
import com.sec.android.service.singlesignon.constants.SAMLConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.gss.swig.gss_OID_set_desc;
import com.sec.android.service.singlesignon.gss.swig.gss_buffer_desc;
import com.sec.android.service.singlesignon.gss.swig.gss_cred_id_t_desc;
import com.sec.android.service.singlesignon.gss.swig.gss_name_t_desc;
import com.sec.android.service.singlesignon.gss.swig.gsswrapper;
import com.sec.android.service.singlesignon.gss.swig.gsswrapperConstants;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 	This class helps for storing all Kerberos required data
 */
public class Krb5Helper {

	private static final String CLASS_NAME = Krb5Helper.class.getSimpleName();

	/**
	 * Created lazily by getInstance or createInstance and cleared by destroyInstance; the static
	 * lifetime and directory fields below are shared by every instance.
	 */
	private static Krb5Helper sKrb5Helper = null;
	/*
	 * These are three most important file which are required for working of
	 * Kerberos in SSOService
	 */
	private String mKerberosCCacheFilePath; // Path to the credential cache file
	private String mKerberosConfFilePath; 	// Path to the Kerberos configuration file
	private String mKerberosTraceLogFilePath; // Path to the Kerberos trace log
												// file

	
	/** Kerberos TGT lifetime read from krb5.conf file*/
	private static String tktLifetime = null;
	
	/** Kerberos TGT renew lifetime read from krb5.conf file */
	private static String renewLifetime = null;
	
	// Path to SSOService folder 
	private static String sSSOServiceKerberosDirectoryPath = null;

	// Current Context
	private Context mContext;


	/**
	 * Creates single instance of Krb5Helper using the Context
	 */
	public synchronized static void createInstance(Context context) {
		if (sKrb5Helper == null) {
			sKrb5Helper = new Krb5Helper(context);
		}
	}

	/**
	 * Get the single instance of Krb5Helper class
	 */
	public synchronized static Krb5Helper getInstance(Context context) {
		if (sKrb5Helper == null) {
			Krb5Helper.createInstance(context);
		}

		return sKrb5Helper;
	}

	/**
	 * Destroy current instance of Krb5Helper and reset all variables
	 */
	public static void destroyInstance() {
		if (sKrb5Helper != null) {
			sKrb5Helper.mKerberosCCacheFilePath = null;
			sKrb5Helper.mKerberosConfFilePath = null;
			sKrb5Helper.mKerberosTraceLogFilePath = null;
			sKrb5Helper.mContext = null;

			sKrb5Helper = null;
		}
	}

	private Krb5Helper(Context context) {
		mContext = context;

		// Must run after mContext is set, because it reads resources and fills in the file paths
		// that the native setters receive.
		initializeKerberos();
	}

	public String getKerberosCCacheFilePath() {
		return mKerberosCCacheFilePath;
	}

	public String getKerberosConfFilePath() {
		return mKerberosConfFilePath;
	}

	public String getKerberosTraceLogFilePath() {
		return mKerberosTraceLogFilePath;
	}

	public static String getSSOServiceKerberosDirectoryPath() {
		return sSSOServiceKerberosDirectoryPath;
	}

	/**
	 * Initializes Kerberos required environment variables and files and set
	 * environment variables
	 */
	private void initializeKerberos() {
		String lErrorMessage = null;

		// Check required directories exist in SSOService home, create if not
		// exist
		if (!checkRequiredKerberosDirectories()) {
			lErrorMessage = mContext
					.getString(R.string.required_kerberos_directories_creation_fail_error);
		} else {
			Utility.writeToLog(
					CLASS_NAME,
					"initializeKerberos",
					SingleSignOnConstants.INFO,
					mContext.getResources().getString(
							R.string.required_kerberos_directories_creation_successful));

			// Set environment variables
			if (!setEnvVariable()) {
				lErrorMessage = mContext
						.getString(R.string.kerberos_environment_variables_assignment_fail_error);
			} else {
				Utility.writeToLog( 
						CLASS_NAME,
						"initializeKerberos",
						SingleSignOnConstants.INFO,
						mContext.getResources()
								.getString(
										R.string.required_kerberos_environment_variables_assignment_successful));
			}
		}

		if (lErrorMessage != null) {
			Utility.writeToLog(CLASS_NAME, "initializeKerberos", SingleSignOnConstants.ERROR,
					lErrorMessage);
			Utility.forceCloseSingleSignOnService();
		}
	}

	/**
	 * Both native setters are always called, even if the first one fails.
	 */
	private boolean setEnvVariable() {
		boolean lResult = false;

		int lLocalResult = nativeSetKRB5CCNAME(mKerberosCCacheFilePath);

		if (lLocalResult == 0) {
			Utility.writeToLog(
					CLASS_NAME,
					"setEnvVariable -> nativeSetKRB5CCNAME:Success",
					SingleSignOnConstants.DEBUG,
					mContext.getResources()
							.getString(
									R.string.kerberos_ccache_filepath_environment_variable_assignment_successful));
		} else {
			Utility.writeToLog(
					CLASS_NAME,
					"setEnvVariable -> nativeSetKRB5CCNAME:Failure",
					SingleSignOnConstants.ERROR,
					mContext.getResources()
							.getString(
									R.string.kerberos_ccache_filepath_environment_variable_assignment_fail_error));
		}

		lLocalResult = nativeSetKRB5CONFIG(mKerberosConfFilePath);

		if (lLocalResult == 0) {
			Utility.writeToLog(
					CLASS_NAME,
					"setEnvVariable -> nativeSetKRB5CONFIG:Success",
					SingleSignOnConstants.DEBUG,
					mContext.getResources()
							.getString(
									R.string.kerberos_configuration_filepath_environment_variable_assignment_successful));
		} else {
			Utility.writeToLog(
					CLASS_NAME,
					"setEnvVariable -> nativeSetKRB5CONFIG:Failure",
					SingleSignOnConstants.ERROR,
					mContext.getResources()
							.getString(
									R.string.kerberos_configuration_filepath_environment_variable_assignment_fail_error));
		}

		// Overall result depends only on the configuration file assignment
		if (lLocalResult == 0) {
			lResult = true;
		}

		return lResult;
	}

	/**
	 * Check required Kerberos directories which are used in SSOService
	 */
	public boolean checkRequiredKerberosDirectories() {
		boolean lResult = false;

		String lApplicationDataDirectoryPath = mContext.getApplicationInfo().dataDir;
		Utility.writeToLog(
				CLASS_NAME,
				"checkRequiredKerberosDirectories",
				SingleSignOnConstants.INFO,
				mContext.getResources().getString(R.string.application_data_directory_path, 
						lApplicationDataDirectoryPath));

		sSSOServiceKerberosDirectoryPath = lApplicationDataDirectoryPath+"/kerberos";

		if (lResult = Utility.createDirectory(sSSOServiceKerberosDirectoryPath)) {

			/**
			 * Set default path for Kerberos conf file
			 */
			mKerberosConfFilePath = sSSOServiceKerberosDirectoryPath + "/krb5.conf";

			String lKerberosCCachePathVar = sSSOServiceKerberosDirectoryPath
					+ "/ccache";

			if (lResult = Utility.createDirectory(lKerberosCCachePathVar)) {
				mKerberosCCacheFilePath = lKerberosCCachePathVar + "/krb5cc";

				String lKerberosLogsPathVar = sSSOServiceKerberosDirectoryPath
						+ "/logs";

				if (lResult = Utility.createDirectory(lKerberosLogsPathVar)) {
					mKerberosTraceLogFilePath = lKerberosLogsPathVar
							+ "/KerberosApp.trace";
				}
			}
		}

		return lResult;
	}

	public native int nativeSetKRB5CCNAME(String pFilePath);

	public native int nativeSetKRB5CONFIG(String pFilePath);

	public native int nativeSetKRB5TRACE(String pFilePath);

	
	/**
	 * 	Checks whether valid TGT is available in current Credential cache.
	 * 
	 * @param ticketExpiryTime - receives the remaining validity time of the credential
	 * @return
	 *  - GSS_S_COMPLETE if valid TGT available
	 *  - An error code from set of supported error codes, otherwise
	 */
	public synchronized long TGTExists(long[] ticketExpiryTime) {
		
		gss_cred_id_t_desc credentialHandle = new gss_cred_id_t_desc(); 
		long[] timeRequired = new long[1]; 
		long[] minorStatus  = new long[1]; 
		long majorStatus = gsswrapperConstants.GSS_S_FAILURE;
		
		majorStatus = gsswrapper.gss_acquire_cred(
			minorStatus,
			gsswrapperConstants.GSS_C_NO_NAME, 
			gsswrapperConstants.GSS_C_INDEFINITE,
			gsswrapperConstants.GSS_C_NO_OID_SET, 
			gsswrapperConstants.GSS_C_INITIATE,
			credentialHandle, 
			null, timeRequired);

		if (gsswrapperConstants.GSS_S_COMPLETE == majorStatus) { 

			long[] expiryTime = new long[1];
			int[] credentialUsage = new int[1];
			gss_name_t_desc gssClientName = new gss_name_t_desc();
			gss_OID_set_desc gssMechSet = new gss_OID_set_desc();
			
			majorStatus = gsswrapper.gss_inquire_cred(minorStatus,
					credentialHandle, gssClientName,
					expiryTime, credentialUsage, gssMechSet);
			
			// The expiry is copied out before the credential, OID set and name are released.
			ticketExpiryTime[0] = expiryTime[0];
			
			gsswrapper.gss_release_cred(minorStatus, credentialHandle);
			gsswrapper.gss_release_oid_set(minorStatus, gssMechSet);
			gsswrapper.gss_release_name(minorStatus, gssClientName);
			
		}
		
		return majorStatus;
	}

	
	/**
	 *	Verifies whether TGT is renewable after checking given parameters
	 */
	public boolean isTGTRenewable(long authenticatedAt, long validTill,
			long renewableTill) {
		boolean lResult = false;

		Utility.writeToLog(CLASS_NAME, "isTGTRenewable", SingleSignOnConstants.DEBUG,
				"Inside isTGTRenewable");

		Date dt = new Date();
		long lCurrentTime = dt.getTime();

		if (renewableTill <= 0) {
			Utility.writeToLog(
					CLASS_NAME,
					"isTGTRenewable",
					SingleSignOnConstants.DEBUG,
					mContext.getResources().getString(
							R.string.TGT_is_not_renewable));
		} else if (lCurrentTime < validTill) // TGT is not expired
		{
			// check lTGT is not expired after acceptable renew period
			if (validTill < renewableTill) {
				lResult = true;
			} else {
				Utility.writeToLog(
						CLASS_NAME,
						"isTGTRenewable",
						SingleSignOnConstants.INFO,
						mContext.getResources()
								.getString(
										R.string.TGT_expired_after_acceptable_renew_period_No_renew_attempted));
			}
		} else {
			Utility.writeToLog(
					CLASS_NAME,
					"isTGTRenewable",
					SingleSignOnConstants.INFO,
					mContext.getResources().getString(
							R.string.TGT_expired_Not_renewable));
		}

		return lResult;
	}

	
	/**
	 * Pointer to name (gss_name_t_desc) corresponding to the input <code>principalName</code> name.
	 * @param principalName
	 * @return pointer to name corresponding to input <code>principalName</code>
	 */
	public gss_name_t_desc GSSImportName(String principalName) {
		
		long majorStatus = gsswrapperConstants.GSS_S_FAILURE;

		long [] minorStatus = new long[1];
		gss_name_t_desc tgsName = new gss_name_t_desc();
		gss_buffer_desc userInputName = new gss_buffer_desc();
		
		// Both patterns accept only ASCII, so whenever an import happens the char count equals the
		// byte length.
		userInputName.setLength(principalName.length());
		userInputName.setValue(principalName);
		
		Pattern hostPattern = Pattern.compile(Krb5Constants.SERVICENAME_PATTERN_HOST_BASED);
		Matcher matcher = hostPattern.matcher(principalName);
		
		if(matcher.matches()) {
			majorStatus = gsswrapper.gss_import_name(minorStatus,
					userInputName, gsswrapper.getGSS_C_NT_HOSTBASED_SERVICE(),
					tgsName);
		} else {
			Pattern userPattern = Pattern.compile(Krb5Constants.SERVICENAME_PATTERN_NT_USER);
			matcher = userPattern.matcher(principalName);
			
			if(matcher.matches()) {
				majorStatus = gsswrapper.gss_import_name(minorStatus,
						userInputName, gsswrapper.getGSS_C_NT_USER_NAME(),
						tgsName);
			}
		}
		
		if (majorStatus != gsswrapperConstants.GSS_S_COMPLETE) { 
			tgsName = null;
		}
		
		return tgsName;
	}

	
	/**
	 * Cancels all displayed Notification from Notification Area 
	 */
	public void CancelSSONotifications() {
		NotificationManager ns = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		ns.cancelAll();
	}
	
	/**
	 * 	Finds number of words in given String representation
	 * @param str - String to find number of words.
	 * @return Number of words in str
	 */
	public int countWords(String str) {
		  
		String words[] = str.trim().split(" +");
		   
		return words.length;
	}
	
	 /**
	 * 	Check whether String is valid or not base on below criteria <br>
	 * 	String should not be empty/null/whitespace. 
	 * @return boolean - whether String is valid or not 
	 */
	private static boolean isStringValid(String str) {
		if(null != str && !str.trim().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false without pushing anything when there is no complete data and either the realm
	 * or the KDC is missing. Otherwise returns true only if pushSSOData returns 0.
	 */
	public boolean createConfFile(Bundle ssoConfigValues) throws RemoteException {
		boolean lResult = false;
		Bundle lConfData = new Bundle();
		
		String mParameterValue = ssoConfigValues
				.getString("KRB5_CONFIG_DATA"); 
		// If complete configuration data is provided, use it directly
		if (isStringValid(mParameterValue)) {
			lConfData.putByteArray(EnterpriseSecurityManagerConstants.SSO_KRB_CONF_DATA, Base64.decode(mParameterValue, Base64.NO_WRAP));

		} else {
			// Build configuration from individual parameters
			StringBuilder mKrb5ConfData = new StringBuilder();

			// [libdefaults]
			mKrb5ConfData.append("[libdefaults]\n");

			// libdefaults default_realm
			mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_DEFAULT_REALM");
			if (isStringValid(mParameterValue)) {
				// The realm is upper-cased with a fixed locale so the result does not depend on
				// the device language. "corp.local" becomes "CORP.LOCAL".
				mParameterValue = mParameterValue.toUpperCase(Locale.ENGLISH);
				String lDefaultRealm = mParameterValue;

				mKrb5ConfData.append("\tdefault_realm = ").append(
						lDefaultRealm).append("\n");

				// libdefaults renew_lifetime
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_RENEW_LIFETIME");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\trenew_lifetime = ")
							.append(mParameterValue).append("\n");
				}

				// libdefaults ticket_lifetime
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_TICKET_LIFETIME");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tticket_lifetime = ")
							.append(mParameterValue).append("\n");
				}

				// libdefaults forwardable
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_FORWARDABLE");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tforwardable = ")
							.append(mParameterValue).append("\n");
				}

				// libdefaults dns_lookup_kdc
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_DNS_LOOKUP_KDC");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tdns_lookup_kdc = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * libdefaults dns_lookup_realm
				 */
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_DNS_LOOKUP_REALM");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tdns_lookup_realm = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * libdefaults rdns
				 */
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_RDNS");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\trdns = ")
							.append(mParameterValue).append("\n");
				} else {
					// rdns is always written and defaults to false when it is not supplied.
					mKrb5ConfData.append("\trdns = ")
					.append("false").append("\n");
				}

				/**
				 * libdefaults canonicalize
				 */
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_CANONICALIZE");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tcanonicalize = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * libdefaults dns_canonicalize_hostname
				 */
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_DNS_CANONICALIZE_HOSTNAME");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tdns_canonicalize_hostname = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * libdefaults noaddresses
				 */
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_NOADDRESSES");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tnoaddresses = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * libdefaults udp_preference_limit
				 */
				mParameterValue = ssoConfigValues.getString("LIBDEFAULTS_UDP_PREFERENCE_LIMIT");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\tudp_preference_limit = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * [realms]
				 */
				mKrb5ConfData.append("\n[realms]\n\t").append(lDefaultRealm)
						.append(" = {\n");

				/**
				 * realms kdc
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_KDC");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tkdc = ").append(mParameterValue)
							.append("\n");
				} else {
					// A realm without a KDC aborts the whole file. The partly built text is
					// discarded.
					return lResult;
				}

				/**
				 * realms admin_server
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_ADMIN_SERVER");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tadmin_server = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * realms default_domain
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_DEFAULT_DOMAIN");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tdefault_domain = ")
							.append(mParameterValue).append("\n");
				} else {
					// When no default_domain is given, the realm name is used.
					mKrb5ConfData.append("\t\tdefault_domain = ")
							.append(lDefaultRealm).append("\n");
				}

				/**
				 * realms kpasswd_server
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_KPASSWD_SERVER");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tkpasswd_server = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * realms master_kdc
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_MASTER_KDC");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tmaster_kdc = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * realms pkinit_identities
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_PKINIT_IDENTITIES");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tpkinit_identities = ")
							.append(mParameterValue).append("\n");
				}

				/**
				 * realms pkinit_anchors
				 */
				mParameterValue = ssoConfigValues.getString("REALMS_PKINIT_ANCHORS");
				if (isStringValid(mParameterValue)) {
					mKrb5ConfData.append("\t\tpkinit_anchors = ")
							.append(mParameterValue).append("\n");
				}

				mKrb5ConfData.append("\t}\n");

				/**
				 * [domain_realm]
				 */
				mKrb5ConfData
						.append("\n[domain_realm]\n\t.")
						.append(lDefaultRealm)
						.append(" = ")
						.append(lDefaultRealm)
						.append("\n\t.")
						.append(lDefaultRealm.toLowerCase(Locale.ENGLISH))
						.append(" = ").append(lDefaultRealm)
						.append("\n\t")
						.append(lDefaultRealm.toLowerCase(Locale.ENGLISH))
						.append(" = ").append(lDefaultRealm);

				/**
				 * Add Kerberos conf data in bundle
				 */
				lConfData.putByteArray(EnterpriseSecurityManagerConstants.SSO_KRB_CONF_DATA, mKrb5ConfData.toString()
						.getBytes());

				mKrb5ConfData.setLength(0);

			} else {
				return lResult;
			}
		}

		// Federation Server URL
		mParameterValue = ssoConfigValues
				.getString("FEDERATION_SERVER_URL");
		if (isStringValid(mParameterValue)) {
			StringBuilder mIdpConfigData = new StringBuilder();

			/**
			 * Construct IDP location
			 */

			mIdpConfigData.append(SAMLConstants.IDP_URL_LIST_INDICATOR_IN_SAML_CONFIGURATION_FILE + "\n\t");

			mIdpConfigData.append(mParameterValue);

			/**
			 * Add IDP location URL in byte array
			 */
			lConfData.putByteArray(EnterpriseSecurityManagerConstants.SSO_IDP_CONF_DATA,
					mIdpConfigData.toString().getBytes());

			mIdpConfigData.setLength(0);
		}

		if (EnterpriseSecurityManager.getInstance(mContext).pushSSOData(lConfData) == 0) {
			lResult = true;
		}

		return lResult;
	}

	
	/**
	 * Get TGT lifetime which is read from krb5.conf file
	 */
	public String getTicketLifetime() {
		return tktLifetime;
	}
	
	/**
	 * Get TGT Renew lifetime which is read from krb5.conf file
	 */
	public String getRenewLifetime() {
		return renewLifetime;
	}
	
	
	/**
	 * Reads ticket lifetime and renew lifetime values from krb5.conf file.
	 * Default values are set if no values are found from krb5.conf
	 */
	public void initializeConfParameters() {
		
		String tgtLifetime = Krb5Constants.DEFAULT_TICKET_LIFETIME;
		String tgtRenewLifetime = Krb5Constants.DEFAULT_RENEW_LIFETIME;
		Scanner kerberosConfScanner = null;

		File confFile = new File(mKerberosConfFilePath);
		String parsedLine = null;

		try {
			kerberosConfScanner = new Scanner(confFile);
			while (kerberosConfScanner.hasNextLine()) {
				parsedLine = kerberosConfScanner.nextLine().trim(); // read each
																	// line, omit
																	// whitespace

				if (!parsedLine.matches(Krb5Constants.CONF_COMMENT_PATERN)) { // check line start with
														// #,;. Ignore comment
														// lines
					if (parsedLine.contains(Krb5Constants.LIBDEFAULTS_TICKET_LIFETIME)) {

						// A matching line with no '=' makes split("=")[1] throw
						// ArrayIndexOutOfBoundsException, which is not caught here.
						tgtLifetime = parsedLine.split("=")[1].trim();

					} else if (parsedLine.contains(Krb5Constants.LIBDEFAULTS_RENEW_LIFETIME)) {

						tgtRenewLifetime = parsedLine.split("=")[1].trim();
						// Any value starting with 0, such as "0" or "0d", is stored as an empty
						// string rather than the 30d default.
						if (tgtRenewLifetime.matches("0.*")) {
							tgtRenewLifetime = ""; // renewal is not requested
						}

					}

				}
			}
		} catch (FileNotFoundException ex) {
			// A missing file is logged only, and the defaults are still stored below.
			Utility.writeToLog(CLASS_NAME, "getConfParameters", SingleSignOnConstants.INFO,
					ex.getMessage());
		} finally {
			if (kerberosConfScanner != null) {
				kerberosConfScanner.close();
			}
		}
		// The statics are assigned only after parsing, so getters never see a half-read pair.
		Krb5Helper.tktLifetime = tgtLifetime;
		Krb5Helper.renewLifetime = tgtRenewLifetime;
	}
}
