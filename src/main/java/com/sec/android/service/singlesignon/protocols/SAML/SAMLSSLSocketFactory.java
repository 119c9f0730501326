package com.sec.android.service.singlesignon.protocols.SAML;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The HttpClient socket factory of SAMLHTTPClient: its sockets come from the given SSLContext,
 * so they trust what that context trusts; the host name is checked by the factory's verifier.
 */
public class SAMLSSLSocketFactory extends SSLSocketFactory
{
	private final SSLContext mSSLContext;

	public SAMLSSLSocketFactory( SSLContext sslContext ) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super( (KeyStore) null );
		mSSLContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return mSSLContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket( Socket socket, String host, int port, boolean autoClose )
			throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) mSSLContext.getSocketFactory().createSocket( socket,
				host, port, autoClose );
		getHostnameVerifier().verify( host, sslSocket );
		return sslSocket;
	}
}
