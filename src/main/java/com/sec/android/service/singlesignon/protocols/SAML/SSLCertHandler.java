package com.sec.android.service.singlesignon.protocols.SAML;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.activity.SSLCertValidationActivity;
import com.sec.android.service.singlesignon.constants.SAMLConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This is SSL certificate handler class
 */
public class SSLCertHandler {
  
  private static final String CLASS_NAME = SSLCertHandler.class.getSimpleName();
  private static Context sContext;
  
  // Insecurely trust ALL servers
  TrustManager[] INSECURE_TRUST_MANAGER =
      new TrustManager[]
          {new X509TrustManager() {
              public X509Certificate[] getAcceptedIssuers() {
                return null;
              }
  
              public void checkClientTrusted(X509Certificate[] certs, String authType) {
              }
              
              public void checkServerTrusted(X509Certificate[] certs, String authType) {
              }
            }
          };
  
  /**
   * Constructor for SSLCertHandler class
   * 
   * @param context - context
   */
  public SSLCertHandler(Context context) {
    sContext = context;
  }
  
  /**
   * This API will retrieve and verify SSL certificate of input url,
   * if validation fails, UI should be shown to user for further action.
   * 
   * @param url
   */
  public void retrieveAndVerifySSLCertificate(String url) {
    HttpsURLConnection httpsCon = null;
    try {
      URL requestUrl = new URL(url);
      
      httpsCon = (HttpsURLConnection) requestUrl.openConnection();
      httpsCon.setHostnameVerifier(new HostNameVerifier());
      httpsCon.setConnectTimeout(30000);
      
      // Assign trustAllCerts trustManager to Fetch SSL certificate even if it is invalid
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, INSECURE_TRUST_MANAGER, null);
      httpsCon.setSSLSocketFactory(sc.getSocketFactory());
      
      httpsCon.connect();
      
      // Fetching SSL certificate
      Certificate[] serverCertificates = httpsCon.getServerCertificates();
      X509Certificate[] serverCertificateArray =
          new X509Certificate[serverCertificates.length];
      for (int i = 0; i < serverCertificates.length; i++) {
        if (serverCertificates[i] instanceof X509Certificate) {
          serverCertificateArray[i] = (X509Certificate) serverCertificates[i];
        }
      }
      
      // Verify SSL certificate
      String domain = requestUrl.getHost();
      SslError sslError = verifyServerDomainAndCertificates(serverCertificateArray, domain);
      if (sslError != null) {
        
        // Show SSL certificate error UI
        SSLCertValidationActivity.actionStart(sContext, url, serverCertificateArray[0],
            sslError.getPrimaryError());
      }
      else {
        // Record the verified IdP under the URL that SAMLRequestProcessor asks about
        SAMLHelper.putSSLVerifiedDomain(url);
        sendCertificateValidationBroadcast(SAMLConstants.SSL_VALIDATION_VERIFIED_CONTINUE);
      }
    }
    catch (IllegalArgumentException e) {
      // In case of Invalid url or no protocol exception, return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:IllegalArgumentException",
          SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    catch (MalformedURLException e) {
      // In case of MalformedURLException return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:MalformedURLException", SingleSignOnConstants.ERROR,
          "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    catch (IOException e) {
      // In case of IOException return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:IOException", SingleSignOnConstants.ERROR,
          "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    catch (NoSuchAlgorithmException e) {
      // In case of NoSuchAlgorithmException return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:NoSuchAlgorithmException", SingleSignOnConstants.ERROR,
          "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    catch (KeyManagementException e) {
      // In case of KeyManagementException return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:KeyManagementException", SingleSignOnConstants.ERROR,
          "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    catch (NoSuchProviderException e) {
      // In case of NoSuchProviderException return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:NoSuchProviderException", SingleSignOnConstants.ERROR,
          "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    catch (KeyStoreException e) {
      // In case of KeyStoreException return failure.
      // Here instead of showing UI, directly return failure to caller application.
      Utility.writeToLog(CLASS_NAME, "retrieveAndVerifySSLCertificate:KeyStoreException", SingleSignOnConstants.ERROR,
          "[" + e.getMessage() + "]");
      sendCertificateVerificationFailure();
    }
    finally {
      if (httpsCon != null) {
        httpsCon.disconnect();
      }
    }
  }
  
  /*
   * API to send SSL certificate verification failure message
   */
  private void sendCertificateVerificationFailure() {
    sendCertificateValidationBroadcast(SAMLConstants.SSL_VALIDATION_VERIFIED_DONTCONTINUE);
  }
  
  /*
   * API to send SSL certificate verification broadcast result
   */
  private void sendCertificateValidationBroadcast(long lAction) {
    Intent sendDialogueDetailsBroadcastIntent = new Intent();
    sendDialogueDetailsBroadcastIntent.setAction(SAMLConstants.SSL_VALIDATION);
    sendDialogueDetailsBroadcastIntent.putExtra(SingleSignOnConstants.STATUS_CODE, lAction);
    BroadcastReceiverHandler.getInstance(sContext).sendBroadcast(
        sendDialogueDetailsBroadcastIntent);
  }
  
  /*
   * Accepts the host when the peer host and the requested host resolve to the same address
   */
  private static class HostNameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
      boolean status = false;
      try {
        status =
            InetAddress.getByName(session.getPeerHost()).equals(InetAddress.getByName(hostname));
      }
      catch (UnknownHostException e) {
        status = false;
      }
      return status;
    }
  }
  
  /**
   * This will verify server domain and its certificates
   * 
   * @param chain - server certificates
   * @param domain - host domain name
   * 
   * @return SslError
   * 
   */
  @SuppressLint("NewApi")
  private static SslError verifyServerDomainAndCertificates(X509Certificate[] chain, String domain)
      throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException {
    
    SslError sslError = null;
    X509Certificate currCertificate = chain[0];
    if (currCertificate == null) {
      throw new IllegalArgumentException("certificate for this site is null");
    }
    
    try {
      String authType = currCertificate.getSigAlgName();
      DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
      boolean verified =
          (domain != null) && !domain.isEmpty() && hostnameVerifier.verify(domain, currCertificate);
      
      if (!verified) {
        Utility.writeToLog(CLASS_NAME, "verifyServerDomainAndCertificates", SingleSignOnConstants.DEBUG, sContext
            .getResources().getString(R.string.certificate_not_for_host, domain));
        sslError = new SslError(SslError.SSL_IDMISMATCH, currCertificate, domain);
      }
      else {
        TrustManagerFactory tmF =
            TrustManagerFactory.getInstance("X509", "HarmonyJSSE");
        // Initialise TrustManagerFactory if it is not null
        if (tmF != null) {
          tmF.init((KeyStore) null);
          X509TrustManager x509TrustManager = (X509TrustManager) tmF.getTrustManagers()[0];
          x509TrustManager.checkServerTrusted(chain, authType);
        }
        else {
          Utility
              .writeToLog(CLASS_NAME, "verifyServerDomainAndCertificates", SingleSignOnConstants.DEBUG, sContext
                  .getResources().getString(R.string.trustmanagerfactory_initiate_error));
          sslError = new SslError(SslError.SSL_INVALID, currCertificate, domain);
        }
      }
    }
    catch (CertificateException cexp) {
      String errMsg = cexp.getMessage();
      Utility.writeToLog(CLASS_NAME, "verifyServerDomainAndCertificates:CertificateException", SingleSignOnConstants.ERROR,
          "[" + errMsg + "]");
      
      // if SSL certificate expired, show according UI message to user
      if (errMsg != null && errMsg.contains("expired")) {
        sslError = new SslError(SslError.SSL_EXPIRED, currCertificate, domain);
      }
      else {
        sslError = new SslError(SslError.SSL_UNTRUSTED, currCertificate, domain);
      }
    }
    catch (SSLException sslexp) {
      Utility.writeToLog(CLASS_NAME, "verifyServerDomainAndCertificates:SSLException", SingleSignOnConstants.ERROR, "["
          + sslexp.getMessage() + "]");
      sslError = new SslError(SslError.SSL_IDMISMATCH, currCertificate, domain);
    }
    return sslError;
  }
}
