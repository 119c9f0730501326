/*
 * Obtains a SAML response for a service-provider URL by authenticating to an identity provider
 * with a Kerberos token, and returns the encoded form body and its POST target in a
 * SingleSignOnServiceResponse. getToken runs the steps in order on the calling thread and blocks
 * on latches or AsyncTask.get while background tasks do the network work. First an unauthenticated
 * probe must receive a Negotiate challenge, then the final URL is checked against the configured
 * IdP. An optional certificate check is answered by broadcast, then Kerberos-authenticated
 * requests are sent and the HTML reply is parsed. The steps share state through instance fields,
 * chiefly mStatusCode, mRequestedUrl and mMessage, so calls on one instance must not overlap.
 */
package com.sec.android.service.singlesignon.protocols.SAML;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.constants.ErrorConstants;
import com.sec.android.service.singlesignon.constants.SAMLConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.constants.StatusCodes;
import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SAMLRequestProcessor {
    private static final String CLASS_NAME = SAMLRequestProcessor.class.getSimpleName();
    /**
     * mRequestedUrl starts as the caller's URL and is replaced by the last request's URL whenever
     * a response is 401, so later steps act on the endpoint actually reached after redirects.
     */
    private String mIdpLocation, mIdpUrl, mRequestedUrl, mRequestedService;    
    /**
     * inSecure is passed to SAMLHTTPClient for the authenticated requests and is changed only by
     * the SSL dialogue receiver; isHTTPS is set by isIDPPresent and decides whether the
     * certificate check runs.
     */
    private boolean inSecure=false,isHTTPS=false;
    /**
     * 0 means success so far; any other value is an ErrorConstants code until getToken maps
     * failures to StatusCodes.FAILURE. Background tasks write it before releasing their latch or
     * finishing, and getToken reads it only after the await or get returns.
     */
    private long mStatusCode = 0;
    private Context mContext = null;
    private ArrayList<String> mMessage;
    /**
     * A fresh latch is created before each asynchronous step starts; GetIdpResponse releases the
     * request latch and DialogueDetailReceiver releases the SSL latch, letting getToken block
     * until that step ends.
     */
    private CountDownLatch mLatchCheckSSLValidation ,mLatchToBlockDuringSAMLRequest;
    private DialogueDetailReceiver mDialogueDetailReceiver;
    
    public SAMLRequestProcessor(Context context) {
              this.mContext = context;    
    }
    
    /**
     * Reuses the result list and resets the status so a previous call's error or result does not
     * carry into this one.
     */
    private void initializeResult() {
        if(mMessage == null){
            mMessage = new ArrayList<String>();
        }else{
            mMessage.clear();
        }
        mStatusCode = 0;            
    }
    
    public SingleSignOnServiceResponse getToken(String samlRequestUrl) throws RemoteException{
        return getToken(samlRequestUrl, null);
    }
    
    public SingleSignOnServiceResponse getToken(String samlRequestUrl, String idpLocationUrl) throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.DEBUG, mContext.getResources().getString(R.string.executing));
        // Without an explicit location the configured IdP is used; with one, the IdP URL and
        // Kerberos service name are built by putting the HTTPS scheme or the service prefix in
        // front of the location.
        if(idpLocationUrl == null){
            mIdpLocation    = SAMLHelper.getInstance(mContext).getIdpLocation();
            mIdpUrl         = SAMLHelper.getInstance(mContext).getIdpUrl();
            mRequestedService   = SAMLHelper.getInstance(mContext).getServiceName();
        }else{
            mIdpLocation = idpLocationUrl;
            mIdpUrl= SAMLConstants.HTTPS+idpLocationUrl;
            mRequestedService = SAMLConstants.HTTP_SERVICE_NAME_PREFIX+idpLocationUrl;
        }
        initializeResult();
        // The probe runs before the IdP check because it can rewrite mRequestedUrl to the URL that
        // answered 401, and that URL is what isIDPPresent compares. A mismatch overwrites the
        // probe's status; a match keeps it, so the status stays 0 only when the probe saw a
        // Negotiate challenge.
        if (isInputValid(samlRequestUrl)) {
            mRequestedUrl = samlRequestUrl;    
            getSamlRequest();
            isIDPPresent(mRequestedUrl);   
        }             
        if (mStatusCode == 0) {     
            //Check for SSL Certificate Verification only when request URL is https and it is not already verified.
            if(isHTTPS && !SAMLHelper.isSSLVerified(mIdpUrl)){
                if(mDialogueDetailReceiver==null){
                    mDialogueDetailReceiver = new DialogueDetailReceiver();
                }
                // The receiver is registered before the verification task starts so it is in place
                // for the SSL_VALIDATION broadcast; the await below returns only when
                // DialogueDetailReceiver counts the latch down, or on interrupt.
                BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver(mDialogueDetailReceiver, SAMLConstants.SSL_VALIDATION);
                inSecure=false;
                try {
                    mLatchCheckSSLValidation = new CountDownLatch(1);
                    new VerifySSLValidation().execute(mIdpUrl);
                    mLatchCheckSSLValidation.await();
                      
                }catch (InterruptedException e) {
                    Utility.writeToLog(CLASS_NAME, "getToken:InterruptedException", SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
                }
                BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(mDialogueDetailReceiver);
                mDialogueDetailReceiver=null;
            }
                 
            // Checked again because the receiver sets SAML_ERR_SSL_RESPONSE_EXCEPTION when the
            // user declines to continue.
            if (mStatusCode == 0) {
                try {
                    // get blocks until the task finishes; only 200 counts as success, and the task
                    // itself reports token, transport and parsing failures as 401.
                    int statusCode = new GetSAMLResponseTask().execute().get();
                    switch(statusCode){
                        case HttpStatus.SC_OK:
                            mStatusCode = 0;
                            break;
                        default:
                            mStatusCode = ErrorConstants.SAML_ERR_AUTH_GENERIC_FAILED;
                            break;
                    }
                } catch (InterruptedException e) {
                    mStatusCode = ErrorConstants.SAML_ERR_AUTH_GENERIC_FAILED;
                    Utility.writeToLog(CLASS_NAME, "getToken:InterruptedException", SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
                } catch (ExecutionException e) {
                    mStatusCode = ErrorConstants.SAML_ERR_AUTH_GENERIC_FAILED;
                    Utility.writeToLog(CLASS_NAME, "getToken:ExecutionException", SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
                }

            }
        }
        // An error code is logged and turned into its message text, then the status becomes the
        // single StatusCodes.FAILURE value, so callers find the detail only in the message list.
        // On success the list instead holds the encoded body and the POST URL set by
        // getDataFromResponse.
        if (mStatusCode != 0) {
            String error = ErrorConstants.getErrorMessage(mContext, (int) mStatusCode);
            Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.ERROR, (int) mStatusCode + " : " + error);
            //Set default output status code for fail case
            mStatusCode = StatusCodes.FAILURE;
            if (mMessage != null) {
                mMessage.clear();
            } else {
                mMessage = new ArrayList<String>();
            }
            mMessage.add(error);
        }

        return new SingleSignOnServiceResponse((int) mStatusCode, mMessage);
    }


    /**
     * Function will check whether URL provided is valid/not.
     * 
     * @param samlRequest : Value represents the SAML request
     * @return boolean               : Value returns true if SAML request is valid.
     */
    private boolean isInputValid(String samlRequest) {
        boolean isCheckPassed = true;
        // Accepts only non-blank strings beginning with http, which also covers https; the IdP
        // location must be known as well, since isIDPPresent dereferences it.
        if (samlRequest != null && samlRequest.trim().length() != 0
                && samlRequest.startsWith("http")) {
                if(mIdpLocation == null){
                    mStatusCode = ErrorConstants.SAML_ERR_IDPLOCATION_FETCH_FAILED;
                    isCheckPassed = false;
                }
        } else {
            mStatusCode = ErrorConstants.SAML_ERR_SAML_REQUEST_INVALID;
            isCheckPassed = false;
        }
        return isCheckPassed;
    }


    /**
     * Function will get SAML request and check whether IDP authentication is required to access the requested URL.
     */
    private void getSamlRequest() {
        // The latch is created before the task starts so its countDown cannot hit an older or null
        // latch; GetIdpResponse releases it in a finally block, so this wait ends even if the
        // probe throws.
        mLatchToBlockDuringSAMLRequest = new CountDownLatch(1);
        new GetIdpResponse().execute();
        try {
            mLatchToBlockDuringSAMLRequest.await();
        } catch (InterruptedException e) {
            Utility.writeToLog(CLASS_NAME, "getSamlRequest:InterruptedException", SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
        }
    }


    /**
     * Function will send a GET request to the requested URL, adding the Kerberos token when one is given.
     * On a 401 response the requested URL is updated to the last request's URL.
     * @param sslClient
     * @param securityContext 
     * @param token : Kerberos token, or null to send the request without authorization
     * @return       : the response, or null if the request failed
     */    

    private HttpResponse httpRequest(HttpClient sslClient, HttpContext securityContext, String token) {
        Utility.writeToLog(CLASS_NAME, "httpRequest", SingleSignOnConstants.DEBUG, mContext.getString(R.string.executing));
        HttpResponse response = null;
        Utility.writeToLog(CLASS_NAME, "httpRequest", SingleSignOnConstants.DEBUG, mContext.getString(R.string.location_url,
                mRequestedUrl));
        HttpGet getRequest = new HttpGet(mRequestedUrl);
        try {

            // A null token gives the unauthenticated probe; otherwise the Negotiate scheme carries
            // the Kerberos token.
            if (token != null) {
                getRequest.addHeader("Authorization", "Negotiate " + token);
            }
            // The shared context records the final request and target host after any redirects the
            // client followed, which the 401 branch reads.
            response = sslClient.execute(getRequest, securityContext);
            if (response == null) {
                Utility.writeToLog(CLASS_NAME, "httpRequest", SingleSignOnConstants.ERROR, mContext.getResources()
                        .getString(R.string.http_response_null_error));
                // Thrown so the IOException handler logs it and null is returned, the same as a
                // transport failure.
                throw new IOException(mContext.getResources().getString(R.string.http_response_null_error));
            }

            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    // Http get call succeeded
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    final HttpUriRequest currentReq = (HttpUriRequest) securityContext.getAttribute(ExecutionContext.HTTP_REQUEST);
                    HttpHost currentHost = (HttpHost) securityContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                    mRequestedUrl = currentReq.getURI().isAbsolute() ? currentReq.getURI().toString()
                            : (currentHost.toURI() + currentReq.getURI());
                    break;
            }
        } catch (ClientProtocolException e) {
            Utility.writeToLog(CLASS_NAME, "httpRequest:ClientProtocolException", SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
            //The request once raised has thrown an exception, response is already null
        } catch (IOException e) {
            Utility.writeToLog(CLASS_NAME, "httpRequest:IOProtocolException", SingleSignOnConstants.ERROR, "[" + e.getMessage() + "]");
            //The request once raised has thrown an exception, response is already null
        }
        return response;
    }


    /**
     * Function will get the POST url to provide the SAMLResponse to SP site.
     * @param response 
     */    

    private long getDataFromResponse(HttpResponse response) {

        String postActionUrl = null, encodedSAMLResponse = null;
        try {

            // Reads the whole body as text; null ends extraction with an entity error.
            String responseReceived = SAMLHelper.getInstance(mContext).entityToString(response.getEntity());                      
            if (responseReceived == null) {

                mStatusCode = ErrorConstants.SAML_ERR_ENTITYSTRING_INVALID;    
                Utility.writeToLog(CLASS_NAME, "getDataFromResponse:encodedSAMLResponse", SingleSignOnConstants.ERROR,
                        mContext.getString(R.string.entity_string_received_as_response_from_IDP_null_error));
                return mStatusCode;
            }

            String saml_response = null,relaystate = null;

            Document parsedDocument = Jsoup.parse(responseReceived);


            //Parse the html response
            Elements el = parsedDocument.getElementsByTag("input");

            // If several inputs are named SAMLResponse (case ignored), the last one's value wins.
            for (Element e : el) {
                if (e.attr("name").equalsIgnoreCase("SAMLResponse")) {
                    saml_response = e.attr("value");
                }
            }

            Elements postActionValue = parsedDocument.select("[action]");

            // Likewise the last element carrying an action attribute gives the POST target; with
            // none it stays null and extraction fails below.
            for (Element e : postActionValue) {
                postActionUrl = e.attr("action");
            }

            if (saml_response == null) {

                mStatusCode = ErrorConstants.SAML_ERR_RESPONSE_IN_ENTITYSTRING_INVALID;
                Utility.writeToLog(CLASS_NAME, "getDataFromResponse:encodedSAMLResponse", SingleSignOnConstants.ERROR,
                        mContext.getString(R.string.saml_response_in_entity_string_null_error));
                return mStatusCode;    
            }

            // Builds a URL-encoded form body; a RelayState value is appended exactly as found in
            // the URL, without encoding it again.
            encodedSAMLResponse =  URLEncoder.encode("SAMLResponse", "UTF-8") 
                    + "=" + URLEncoder.encode(saml_response, "UTF-8");


            if(mRequestedUrl.contains("RelayState=")){
                // Takes the text between the first RelayState= and any second one, so for a URL
                // ending RelayState=abc the value is abc, but trailing parameters come along:
                // RelayState=abc&x=1 yields abc&x=1.
                relaystate = mRequestedUrl.split("RelayState=", -1)[1];                 
            }
            if(relaystate != null){
                encodedSAMLResponse =  encodedSAMLResponse+"&"+"RelayState"+"="+relaystate;
            }

        } catch (UnsupportedEncodingException e) {
            mStatusCode = ErrorConstants.SAML_ERR_AUTH_GENERIC_FAILED;
            Utility.writeToLog(CLASS_NAME, "getDataFromResponse:UnsupportedEncodingException", SingleSignOnConstants.ERROR,"[" + e.getMessage() + "]");
            return mStatusCode;
        }
        // On success the list is replaced with exactly two entries, body first and POST URL
        // second, which is the order getToken's callers receive.
        if (encodedSAMLResponse != null && postActionUrl != null) {
            mMessage.clear();
            mMessage.add(encodedSAMLResponse);
            mMessage.add(postActionUrl);
            mStatusCode = 0;
        } else {
            mStatusCode = ErrorConstants.SAML_ERR_DATA_EXTRACTION_FAILED;
            Utility.writeToLog(CLASS_NAME, "getDataFromResponse:encodedSAMLResponse", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.data_extract_from_response_fail_error));
        }
        return mStatusCode;
    }


    /**
     * Function will get the Kerberos Token for the service name provided.
     * @param serviceName   : Value represents the name of the service for which the Kerberos token is requested. 
     * @return               : returns Kerberos Token, or null on failure
     */

    private String getKerberosToken(String serviceName) {
        String authToken = null;
        // Asks the Kerberos processor for a token under this app's package name; on status 0 the
        // first result entry is the token, otherwise it is error text, which is logged and null
        // returned.
        SingleSignOnServiceResponse result = KerberosRequestProcessor.getInstance(mContext).getToken(serviceName, mContext.getApplicationContext().getPackageName());
        int statusCode = result.getStatusCode();
        Utility.writeToLog(CLASS_NAME, "getKerberosToken", SingleSignOnConstants.INFO, mContext.getResources().getString(
                R.string.status_code, "Kerberos", statusCode));
        if (statusCode == 0) {
            authToken = ((ArrayList<String>)result.getResult()).get(0);
        }
        else{
            Utility.writeToLog(CLASS_NAME, "getKerberosToken", SingleSignOnConstants.ERROR, ((ArrayList<String>)result.getResult()).get(0));
        }
        return authToken;
    }

    /**
     * Checks that the URL, after any rewrite by the probe, points at the configured IdP, and
     * records whether it is https. The location must start right after the scheme and end at a
     * host boundary.
     */
    private boolean isIDPPresent(String samlRequest) {
        // The IdP location must be followed by the end of the host (or of its own path), not by more of a host name.
        int hostEnd = samlRequest.indexOf(SAMLConstants.URL_SCHEME_SEPERATOR) + SAMLConstants.URL_SCHEME_SEPERATOR.length() + mIdpLocation.length();
        boolean isWholeHost = mIdpLocation.contains("/") || hostEnd >= samlRequest.length()
                || "/?#:".indexOf(samlRequest.charAt(hostEnd)) >= 0;

        // The https branch is tried first; a plain http match clears isHTTPS so no certificate
        // check runs.
        if (samlRequest.startsWith(SAMLConstants.HTTPS) && isWholeHost && samlRequest.regionMatches(SAMLConstants.HTTPS.length(),
                mIdpLocation, 0, mIdpLocation.length())){
            isHTTPS = true;
        }else if(samlRequest.startsWith(SAMLConstants.HTTP) && isWholeHost && samlRequest.regionMatches(SAMLConstants.HTTP.length(),
                mIdpLocation, 0, mIdpLocation.length())){         
            isHTTPS = false;
        }else{
            mStatusCode = ErrorConstants.SAML_ERR_IDP_MISMATCH;
            Utility.writeToLog(CLASS_NAME, "isIDPPresent", SingleSignOnConstants.ERROR, mContext.getResources().getString(
                    R.string.idp_unavailable_for_provided_request_error));
            return false;
        }
        return true;
    }
    
    /**
     * Fetches the SAML response with Kerberos authentication. It returns 200 only when a reply was
     * parsed into mMessage, 401 for a token, transport or parsing failure, or the last status once
     * retries run out.
     */
    private class GetSAMLResponseTask extends AsyncTask <Void, Void, Integer>  {
        
        @Override
        protected Integer doInBackground(Void... params) {
            Utility.writeToLog(CLASS_NAME, "GetSAMLResponseTask", SingleSignOnConstants.DEBUG, 
                    mContext.getResources().getString(R.string.executing));
            
            // Initializing the http client    
            int statusCode = -1;
            // Certificate handling follows inSecure as left by the SSL dialogue, and one client
            // and context serve every attempt.
            SAMLHTTPClient sslCustomClient = new SAMLHTTPClient(inSecure);
            HttpClient sslClient = sslCustomClient.getClient();
            HttpContext securityContext = new BasicHttpContext();

            int retry = 0;

            // retry rises only on non-200 replies, so at most six requests are sent; replies 401,
            // 401, 200 take three.
            while (retry <= 5 && statusCode != HttpStatus.SC_OK) {

                // A new token is requested on each attempt.
                String token = getKerberosToken(mRequestedService);
                if (token == null) {
                    statusCode = HttpStatus.SC_UNAUTHORIZED;
                    break;
                }

                HttpResponse response = httpRequest(sslClient, securityContext, token);
                
                if(response == null){
                     Utility.writeToLog(CLASS_NAME, "GetSAMLResponseTask", SingleSignOnConstants.ERROR, mContext.getResources().getString(
                            R.string.http_response_null_error));
                     statusCode = HttpStatus.SC_UNAUTHORIZED;
                     break;
                }


                statusCode = response.getStatusLine().getStatusCode();
                Utility.writeToLog(CLASS_NAME, "GetSAMLResponseTask", SingleSignOnConstants.DEBUG, mContext.getResources().getString(
                        R.string.status_code, "HTTP Response", statusCode));

                if (statusCode != HttpStatus.SC_OK) {
                    // Reads and discards the body so the connection is released before the next
                    // attempt, which goes to mRequestedUrl as httpRequest may have just rewritten
                    // it.
                    SAMLHelper.getInstance(mContext).entityToString(response.getEntity());
                    //Increment retry counter
                    retry++;
                    continue;
                }


                // A 200 whose page yields no SAMLResponse or form action is reported as 401 and
                // not retried.
                if (getDataFromResponse(response) != 0) {
                    statusCode = HttpStatus.SC_UNAUTHORIZED;
                }
                break;
            }
            return statusCode;
        }
        
    }
    
    
    /**
     * Unauthenticated probe: the status stays SAML_ERR_PROCESSING_FAILED unless the reply has a
     * WWW-Authenticate header whose whole value is negotiate, ignoring case; a value with
     * parameters, such as Negotiate xyz, does not count.
     */
    public class GetIdpResponse extends AsyncTask <Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Utility.writeToLog(CLASS_NAME, "GetIdpResponse", SingleSignOnConstants.DEBUG, 
                    mContext.getResources().getString(R.string.executing));
            mStatusCode = ErrorConstants.SAML_ERR_PROCESSING_FAILED;
            try {
                // Initializing the http client; this request carries no token, and the IdP's certificate is checked after it
                SAMLHTTPClient sslCustomClient = new SAMLHTTPClient(true);
                HttpClient sslClient = sslCustomClient.getClient();
                HttpContext securityContext = new BasicHttpContext();
            
                // A 401 here also rewrites mRequestedUrl to the challenging endpoint, which
                // getToken then checks against the IdP location.
                HttpResponse response = httpRequest(sslClient, securityContext, null);
                if(response != null){
                    int statusCode = response.getStatusLine().getStatusCode();
                    Utility.writeToLog(CLASS_NAME, "GetIdpResponse", SingleSignOnConstants.DEBUG, mContext.getResources()
                            .getString(R.string.status_code, "HTTP Response", statusCode));
                    //Check whether a WWW-Authenticate header is set to Negotiate
                    Header[] headers = response.getHeaders("WWW-Authenticate");
                    for(Header header: headers){
                         if(header.getValue().equalsIgnoreCase("negotiate")){
                             mStatusCode = 0;
                             break;
                         }
                    }
                }
            } finally {
                // Released in finally so the wait in getSamlRequest ends on every path.
                mLatchToBlockDuringSAMLRequest.countDown();
            }
            return null;
        }
    }

    /**
     * Receives the user's answer to the certificate dialogue and wakes getToken.
     */
    private class DialogueDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Utility.writeToLog(CLASS_NAME, "DialogueDetailReceiver", SingleSignOnConstants.DEBUG, mContext.getResources().getString(R.string.executing));
            if (intent.getAction().equalsIgnoreCase(SAMLConstants.SSL_VALIDATION)) {
                
                // Codes matching neither case leave the status and inSecure unchanged; the latch
                // is still released.
                int errCode = (int)intent.getLongExtra(SingleSignOnConstants.STATUS_CODE, 0);
                
                switch (errCode) {
                case (int) SAMLConstants.SSL_VALIDATION_VERIFIED_CONTINUE:
                    // Continue: the certificate checks stay on for a verified IdP, off where the user accepted a failing one
                    inSecure = !SAMLHelper.isSSLVerified(mIdpUrl);
                    Utility.writeToLog(CLASS_NAME, "DialogueDetailReceiver", SingleSignOnConstants.DEBUG, context.getString(R.string.ssl_validation_verified_continue));
                    break;
                case (int) SAMLConstants.SSL_VALIDATION_VERIFIED_DONTCONTINUE:
                    Utility.writeToLog(CLASS_NAME, "DialogueDetailReceiver", SingleSignOnConstants.DEBUG, context.getString(R.string.ssl_validation_verified_dontcontinue));
                    mStatusCode = ErrorConstants.SAML_ERR_SSL_RESPONSE_EXCEPTION;
                    break;
                }
                // Cleared after the countdown so a repeated broadcast finds no latch to release.
                if (mLatchCheckSSLValidation != null) {
                    mLatchCheckSSLValidation.countDown();
                    mLatchCheckSSLValidation = null;
                }
            }
        }
    }
    
    /**
     * Runs certificate retrieval and verification for the IdP URL off the calling thread. Its
     * outcome reaches getToken only through the SSL_VALIDATION broadcast handled by
     * DialogueDetailReceiver, not through this task's result.
     */
    private class VerifySSLValidation extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... param) {
            SSLCertHandler sslObj = new SSLCertHandler(mContext); 
            sslObj.retrieveAndVerifySSLCertificate(param[0]);  
            return null;
        }
    }
}
