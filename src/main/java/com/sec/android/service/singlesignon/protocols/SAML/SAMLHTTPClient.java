package com.sec.android.service.singlesignon.protocols.SAML;

import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.Utility;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * SAMLHTTPClient Class used to create custom DefaultHTTPClient
 * 
 *         SAMLHTTPClient helps to create DefaultHTTPClient with options to
 *         configure connection and socket timeout for HTTP Client basis on the
 *         values set.
 *         
 */
public class SAMLHTTPClient
{
	// Class Name
	private static final String CLASS_NAME = SAMLHTTPClient.class
			.getSimpleName();

	private DefaultHttpClient mDefaultHTTPClient;
	
	private static final int CONNECTION_TIMEOUT = 120000;// Timeout for device
															// to establish a connection with server (120 seconds)
	private static final int SO_TIMEOUT = 120000;// Timeout for device to
													// wait for data from server (120 seconds)
	/*
	 * Instance of TrustManager which accepts every server certificate without verification
	 */
	private static final TrustManager[] INSECURE_TRUST_MANAGER = new TrustManager[] { new X509TrustManager()
	{
		public void checkClientTrusted( X509Certificate[] cert, String authType )
		{	
			
		}

		public void checkServerTrusted( X509Certificate[] cert, String authType )
		{

		}

		public X509Certificate[] getAcceptedIssuers()
		{

			return null;
		}
	} };

	/**
	 * Constructor Creates an instance of SAMLHTTPClient
	 * 
	 * @param skipSSLVerification
	 *            : Flag to specify if server need to de verified with trusted CA 
	 */
	SAMLHTTPClient( boolean skipSSLVerification )
	{
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();

			// Creates TLS context; certificate checks depend on skipSSLVerification flag
			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			SSLSocketFactory sslSocketFactory;
			if ( !skipSSLVerification )
			{
				// Initializes SSLContext with null since we are not interested in key and are using default TrustManager
				sslContext.init( null, null, null );
				sslSocketFactory = new SAMLSSLSocketFactory( sslContext );
				sslSocketFactory
						.setHostnameVerifier( SSLSocketFactory.STRICT_HOSTNAME_VERIFIER );
			} else
			{
				// Initializes SSLContext with TrustManager that allows all certificate
				sslContext.init( null, INSECURE_TRUST_MANAGER, null );
				sslSocketFactory = new SAMLSSLSocketFactory( sslContext );
				sslSocketFactory
						.setHostnameVerifier( SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER );
			}

			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( params,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout( params, SO_TIMEOUT );

			ClientConnectionManager connManager = httpClient
					.getConnectionManager();
			connManager.getSchemeRegistry().register(
					new Scheme( "https", sslSocketFactory, 443 ) );

			mDefaultHTTPClient = new DefaultHttpClient(connManager, params);

		} catch ( NoSuchAlgorithmException e )
		{
			Utility.writeToLog( CLASS_NAME, "SSLClient:NoSuchAlgorithmException", SingleSignOnConstants.ERROR, "Exception: " + e.getMessage() );
		} catch ( KeyManagementException e )
		{
			Utility.writeToLog( CLASS_NAME, "SSLClient:KeyManagementException", SingleSignOnConstants.ERROR, "Exception: " + e.getMessage() );
		} catch ( UnrecoverableKeyException e )
		{
			Utility.writeToLog( CLASS_NAME, "SSLClient:UnrecoverableKeyException", SingleSignOnConstants.ERROR, "Exception: " + e.getMessage() );
		} catch ( KeyStoreException e )
		{
			Utility.writeToLog( CLASS_NAME, "SSLClient:KeyStoreException", SingleSignOnConstants.ERROR, "Exception: " + e.getMessage() );
		}

	}
	
	/**
	 * Method getClient returns the DefaultHTTPClient created.
	 * 
	 * @return instance of DefaultHTTPClient
	 */
	public DefaultHttpClient getClient(){

		return mDefaultHTTPClient;
	}
}
