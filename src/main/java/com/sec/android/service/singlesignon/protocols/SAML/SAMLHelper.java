package com.sec.android.service.singlesignon.protocols.SAML;

import android.content.Context;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.constants.SAMLConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * 
 * Helper Class used by SAML Protocol
 * 
 *         SAMLHelper helps the initialization of required parameters and
 *         contains method for performing various operation required by the SAML
 *         Protocol.
 * 
 */
public class SAMLHelper
{
	// Class Name
	private static final String CLASS_NAME = SAMLHelper.class.getSimpleName();

	// Instance of SAMLHelper, for performing different SAML operation
	private static SAMLHelper sSamlHelper = null;

	/*
	 * Used to keep record of domains for which server certificate has been
	 * verified with trusted CA.
	 */
	private static final ArrayList<String> sVerifiedDomain = new ArrayList<String>();

	// Holds directory path to store the required data for SSO
	private static String sSSOServiceSAMLDirectoryPath;

	/**
	 * Name for SSO Service to uniquely identify the service and its
	 * credentials for use with AccountManager.
	 */
	private static String sServiceName;

	// Holds the Idp Location
	private static String sIdpLocationUrl;

	// Holds the Idp Url
	private static String sIdpUrl;

	// Holds Application's Context
	private Context mContext;

	/**
	 * Method createInstance creates a new instance of SAMLHelper.
	 * 
	 * @param context
	 *            : Application's context
	 */
	synchronized public static void createInstance( Context context )
	{
		if ( sSamlHelper == null )
		{
			sSamlHelper = new SAMLHelper( context );
		}
	}

	/**
	 * Method getInstance returns a instance of SAMLHelper. It helps in making
	 * the class singleton.
	 * 
	 * @param context
	 *            : Application's context
	 * @return instance of SAMLHelper
	 */
	synchronized public static SAMLHelper getInstance( Context context )
	{
		if ( sSamlHelper == null )
		{
			SAMLHelper.createInstance( context );
		}
		return sSamlHelper;
	}

	/**
	 * Method destroyInstance destroys the instance of SAMLHelper.
	 */
	public static void destroyInstance()
	{
		if ( sSamlHelper != null )
		{
			sIdpLocationUrl = null;
			sSamlHelper.mContext = null;
			sSamlHelper = null;
		}
	}

	/**
	 * Constructor Creates an instance of SAMLHelper
	 * 
	 * @param context
	 *            : Application's context
	 */
	private SAMLHelper( Context context )
	{
		mContext = context;

		initializeSAML();
	}

	/**
	 * Method initializeSAML initializes the SAML Protocol.
	 */
	private void initializeSAML()
	{
		String errorMsg = null;

		if ( !checkRequiredSAMLDirectories() )// Check for directories
													// required to perform SAML
													// operation
		{
			errorMsg = mContext
					.getString( R.string.required_saml_directories_creation_fail_error );
		} else
		{
			Utility.writeToLog( CLASS_NAME, "initializeSAML", SingleSignOnConstants.INFO, mContext
					.getString(
							R.string.required_saml_directories_creation_successful ) );
		}

		if ( errorMsg != null )
		{
			Utility.writeToLog( CLASS_NAME, "initializeSAML", SingleSignOnConstants.ERROR, errorMsg );

			System.exit( 1 );
		}
	}

	/**
	 * Method checkRequiredSAMLDirectories checks if required directories for
	 * performing saml operation exists. If not it creates the required
	 * directories
	 * 
	 * @return true of false depending on whether operation succeed or not
	 */
	public boolean checkRequiredSAMLDirectories()
	{
		String applicationDataDirPath = mContext.getApplicationInfo().dataDir;

		Utility.writeToLog( CLASS_NAME, "checkRequiredSAMLDirectories", SingleSignOnConstants.INFO,
				mContext.getString( R.string.application_data_directory_path,
						applicationDataDirPath ) );

		sSSOServiceSAMLDirectoryPath = applicationDataDirPath + "/saml";// Path
																		// for
																		// SAML
																		// directory

		boolean success = Utility
				.createDirectory( sSSOServiceSAMLDirectoryPath );// Creates the
																	// directory

		return success;
	}

	/**
	 * Method fetchIDPLocationURL reads the identity provider location from the
	 * SAML configuration file and derives the Idp url and service name.
	 */
	private void fetchIDPLocationURL()
	{
		FileInputStream input = null;
		BufferedReader bufferedInputStream = null;
		try
		{
			input = new FileInputStream( new File( sSSOServiceSAMLDirectoryPath
					+ "/saml.conf" ) );

			bufferedInputStream = new BufferedReader( new InputStreamReader(
					input, "UTF-8" ) );

			String line = bufferedInputStream.readLine();

			String idpURL = null;

			if ( line == null
					|| !line.trim().equalsIgnoreCase( SAMLConstants.IDP_URL_LIST_INDICATOR_IN_SAML_CONFIGURATION_FILE ) )
			{
				Utility.writeToLog( CLASS_NAME,
						"loadIDPLocationURLList:IDPURLIndicatorMissing", SingleSignOnConstants.ERROR,
						mContext
								.getString(
										R.string.idp_location_url_indicator_missing_from_saml_configuration_file_error ) );
			} else if ( ( line = bufferedInputStream.readLine() ) == null
					|| ( idpURL = line.trim() ).length() == 0 )
			{
				Utility.writeToLog( CLASS_NAME,
						"loadIDPLocationURLList:IDPURLNotFound", SingleSignOnConstants.ERROR,
						mContext
								.getString(
										R.string.idp_location_url_not_found_in_saml_configuration_file_error ) );
			} else// Process for removing prefix from domain
			{

				if ( idpURL.contains( SAMLConstants.URL_SCHEME_SEPERATOR ) )
				{
					idpURL = idpURL.substring( idpURL.indexOf( SAMLConstants.URL_SCHEME_SEPERATOR ) + SAMLConstants.URL_SCHEME_SEPERATOR
							.length() );
				}

				sIdpUrl = SAMLConstants.HTTPS + idpURL;

				sIdpLocationUrl = idpURL;

				sServiceName = SAMLConstants.HTTP_SERVICE_NAME_PREFIX + sIdpLocationUrl;

			}
		} catch ( FileNotFoundException e )
		{
			Utility.writeToLog( CLASS_NAME,
					"loadIDPLocationURLList:FileNotFoundException", SingleSignOnConstants.ERROR,
					e.getMessage() );

		} catch ( IOException e )
		{
			Utility.writeToLog( CLASS_NAME,
					"loadIDPLocationURLList:IOException", SingleSignOnConstants.ERROR, e.getMessage() );

		} finally
		{
			try
			{
				if ( input != null )
				{
					input.close();
				}

				if ( bufferedInputStream != null )
				{
					bufferedInputStream.close();
				}
			} catch ( IOException e )
			{
				Utility.writeToLog( CLASS_NAME,
						"loadIDPLocationURLList:finally:IOException", SingleSignOnConstants.ERROR,
						e.getMessage() );
			}
		}
	}

	/**
	 * Method getIdpLocation returns Url for identity provider
	 * 
	 * @return String containing the Identity Provider's Url
	 */
	public String getIdpLocation()
	{

		if ( sIdpLocationUrl == null )
		{
			fetchIDPLocationURL();

		}

		return sIdpLocationUrl;
	}

	/**
	 * Method getIdpUrl returns url for identity provider
	 * 
	 * @return String containing the Identity Provider's Url
	 */
	public String getIdpUrl()
	{

		if ( sIdpUrl == null )
		{
			fetchIDPLocationURL();

		}

		return sIdpUrl;
	}

	/**
	 * Method getServiceName Name of the Account. Sync service names are
	 * generated from url of the server.
	 * 
	 * @return Account name as String
	 */
	public String getServiceName()
	{
		if ( sServiceName == null )
		{
			fetchIDPLocationURL();

		}

		return sServiceName;
	}

	/**
	 * Method initializeIdpData initialize Idp data.
	 */
	public void initializeIdpData()
	{
		fetchIDPLocationURL();
	}

	/**
	 * Method clearIdpData Clear Idp Data.
	 */
	public void clearIdpData()
	{
		sServiceName = null;
		sIdpLocationUrl = null;
		sIdpUrl = null;
	}

	/**
	 * Method getSSOServiceSAMLDirectoryPath returns path to designated
	 * directory for SSO Service
	 * 
	 * @return Path for Source Location
	 */
	public static String getSSOServiceSAMLDirectoryPath()
	{
		return sSSOServiceSAMLDirectoryPath;
	}

	/**
	 * Method entityToString retuns String vesion of HTTEntity which is response
	 * from server
	 * 
	 * @param entity
	 *            : HTTPEntity holds response data
	 * @return HTTPEntity contents in form of String
	 */
	public String entityToString( HttpEntity entity )
	{
		StringBuilder str = new StringBuilder();

		if ( entity != null )
		{
			BufferedReader bufferedReader = null;
			try
			{
				bufferedReader = new BufferedReader(
						new InputStreamReader( entity.getContent(), "UTF-8" ) );

				String line = null;

				while ( ( line = bufferedReader.readLine() ) != null )
				{
					str.append( line + "\n" );
				}
				bufferedReader.close();

			} catch ( IllegalStateException e )
			{
				Utility.writeToLog( CLASS_NAME,
						"entityToString:IllegalStateException", SingleSignOnConstants.ERROR,
						"Exception: " + e.getMessage() );
			} catch ( IOException e )
			{
				Utility.writeToLog( CLASS_NAME, "entityToString:IOException",
						SingleSignOnConstants.ERROR, "Exception: " + e.getMessage() );
			}
		}

		return str.toString();
	}

	/**
	 * Method isSSLVerified returns true or false based on whether server
	 * certificate has been verified with trusted CA.
	 * 
	 * @param domain
	 *            : domain name to be checked
	 * @return true if certificate of server has been verified else false
	 */
	public static boolean isSSLVerified( String domain )
	{
		return sVerifiedDomain.contains( domain );
	}

	/**
	 * Method putSSLVerifiedDomain associates a domain with certificate which
	 * has been verified with trusted CA.
	 * 
	 * @param domain
	 *            : domain name to be put in list
	 */
	public static void putSSLVerifiedDomain( String domain )
	{
		sVerifiedDomain.add( domain );
	}

	/**
	 * Method clearSSLVerificationDomains clears the data related to domain for
	 * which certificate has been verified.
	 */
	public static void clearSSLVerificationDomains()
	{
		sVerifiedDomain.clear();
	}
}
