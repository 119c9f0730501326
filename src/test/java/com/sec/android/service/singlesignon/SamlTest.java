/*
 * Tests SAML token requests, token type 1, against the IdP process. An IdP location is pushed as
 * the system, the app asks for a token with a URL on that IdP, and the answer must carry the
 * user's SAML response, the RelayState and the SP URL. HTTPS tests open the certificate screen
 * that the service starts and press its buttons; a second IdP, with a certificate for another
 * host, is started on demand. The last tests use the generic connection binder, which writes the
 * Kerberos and SAML configuration from a settings bundle and serves tokens for an IdP named in the
 * call.
 */
package com.sec.android.service.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;

import com.sec.android.service.singlesignon.activity.SSLCertValidationActivity;
import com.sec.android.service.singlesignon.aidls.IGenericAuth;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;
import com.sec.android.service.singlesignon.protocols.SAML.SAMLHelper;

import harmony.HarmonyJSSEProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Future;

/** SAML tokens from the IdP stand-in, its certificate check, the generic connection. */
@RunWith(RobolectricTestRunner.class)
public class SamlTest extends KerberosTestBase {
    private static final String HTTP_IDP = "http://idp.sso.test:" + IDP_HTTP_PORT;
    private static final String HTTPS_IDP = "https://idp.sso.test:" + IDP_HTTPS_PORT;
    /**
     * Ends in RelayState state-42, which assertSamlData expects echoed back.
     */
    private static final String QUERY = "/adfs/ls/?SAMLRequest=fZFNT8MwDIbv%2FIrK9zZp1mlTtEQa&RelayState=state-42";
    /**
     * HTTPS port of the second IdP, whose certificate names other.sso.test; its HTTP port is
     * IDP_HTTP_PORT + 1.
     */
    private static final int MISMATCH_HTTPS_PORT = 18444;
    /**
     * Set under the class lock, so the second IdP starts once per JVM.
     */
    private static boolean sMismatchIdpStarted;

    @Before
    public void registerHostSecurityProvider() {
        // Added only if no provider under that name is installed yet, since this runs before every
        // test.
        if (Security.getProvider("HarmonyJSSE") == null) {
            Security.addProvider(new HarmonyJSSEProvider());
        }
    }

    private void pushSamlConf(String idp) throws Exception {
        Bundle data = new Bundle();
        data.putByteArray("SSO_IDP_CONF_DATA", ("[IDPLocationURL]\n" + idp + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, manage().pushSSOData(data));
        // manage() left the system as caller, so the app is made the caller again.
        callAs(APP, APP_UID);
    }

    /** Checks the SAML answer: the URL-encoded response naming the user, the RelayState, the post URL. */
    private static void assertSamlData(SingleSignOnServiceResponse response) throws Exception {
        assertEquals(String.valueOf(response.getResult()), 0, response.getStatusCode());
        List<?> result = (List<?>) response.getResult();
        String data = (String) result.get(0);
        // The first item is "SAMLResponse=<url-encoded base64>&RelayState=state-42"; 13 is the
        // length of "SAMLResponse=", so the text up to the first '&' is the encoded response.
        assertTrue(data, data.startsWith("SAMLResponse=") && data.endsWith("&RelayState=state-42"));
        String encoded = URLDecoder.decode(data.substring(13, data.indexOf('&')), "UTF-8");
        assertTrue(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).contains(ALICE));
        // The second item is the SP URL the IdP was started with, where the data is to be posted.
        assertEquals(SP_URL, result.get(1));
    }

    @Test
    public void whitelistedAppGetsSamlDataFromTheConfiguredIdp() throws Exception {
        pushSamlConf(HTTP_IDP);
        kinit();
        assertSamlData(getToken(HTTP_IDP + QUERY, 1));
        // An empty RelayState is still accepted and echoed back as empty.
        SingleSignOnServiceResponse emptyRelayState = getToken(HTTP_IDP + "/adfs/ls/?SAMLRequest=x&RelayState=", 1);
        assertEquals(0, emptyRelayState.getStatusCode());
        String data = first(emptyRelayState);
        assertTrue(data, data.endsWith("&RelayState="));
    }

    @Test
    public void samlRequestsThatCannotBeServedGiveTheSamlMessage() throws Exception {
        kinit();
        String samlError = app.getString(R.string.saml_authentication_generic_error);
        // With no IdP pushed, a SAML request fails with status 1 and the SAML error text.
        SingleSignOnServiceResponse noIdp = getToken(HTTP_IDP + QUERY, 1);
        assertEquals(1, noIdp.getStatusCode());
        assertEquals(samlError, first(noIdp));
        pushSamlConf(HTTP_IDP);
        // All four fail the same way: a host other than the configured IdP, an empty request, a
        // URL without a scheme, and a query with an unescaped space.
        for (String request : new String[] {"http://other.sso.test/adfs/ls/?SAMLRequest=x", "", "idp.sso.test" + QUERY,
            HTTP_IDP + "/adfs/ls/?SAMLRequest=a b"}) {
            SingleSignOnServiceResponse response = getToken(request, 1);
            assertEquals(request, 1, response.getStatusCode());
            assertEquals(request, samlError, first(response));
        }
    }

    /** Waits for the certificate screen, opens it and gives the user's answer. */
    private AlertDialog certificateScreen(int expectedError) throws Exception {
        Intent started = awaitStartedActivity();
        assertEquals(SSLCertValidationActivity.class.getName(), started.getComponent().getClassName());
        // PRIMARY_ERROR carries the SslError code; the default of -1 fails the assertion when the
        // extra is missing.
        assertEquals(expectedError, started.getIntExtra("PRIMARY_ERROR", -1));
        Robolectric.buildActivity(SSLCertValidationActivity.class, started).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void untrustedHttpsIdpAsksTheUserWhoMayContinue() throws Exception {
        pushSamlConf(HTTPS_IDP);
        kinit();
        // The IdP's certificate is not trusted, so the request waits on the certificate screen
        // while it runs on another thread.
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(HTTPS_IDP + QUERY, 1));
        AlertDialog dialog = certificateScreen(SslError.SSL_UNTRUSTED);
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.ssl_untrusted)));
        // Continuing lets the request reach the IdP and return full SAML data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSamlData(await(request));
    }

    @Test
    public void cancelOnTheCertificateScreenFailsTheRequest() throws Exception {
        pushSamlConf(HTTPS_IDP);
        kinit();
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(HTTPS_IDP + QUERY, 1));
        // Cancel fails the request with status 1 and the generic SAML error.
        certificateScreen(SslError.SSL_UNTRUSTED).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SingleSignOnServiceResponse response = await(request);
        assertEquals(1, response.getStatusCode());
        assertEquals(app.getString(R.string.saml_authentication_generic_error), first(response));
    }

    @Test
    public void certificateForAnotherHostIsAHostMismatch() throws Exception {
        // The second IdP's certificate is issued for other.sso.test, so reaching it as
        // idp.sso.test is a name mismatch.
        synchronized (SamlTest.class) {
            if (!sMismatchIdpStarted) {
                startIdp(IDP_HTTP_PORT + 1, MISMATCH_HTTPS_PORT, "other.sso.test");
                sMismatchIdpStarted = true;
            }
        }
        String idp = "https://idp.sso.test:" + MISMATCH_HTTPS_PORT;
        pushSamlConf(idp);
        // Only the final status after cancel is checked, so no ticket is obtained first.
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(idp + QUERY, 1));
        AlertDialog dialog = certificateScreen(SslError.SSL_IDMISMATCH);
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.ssl_idmismatch)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, await(request).getStatusCode());
    }

    @Test
    public void aVerifiedIdpIsNotCheckedAgain() throws Exception {
        pushSamlConf(HTTPS_IDP);
        kinit();
        // With the trust store set to this keystore, the call is made directly, not submitted, so
        // it must finish without any certificate screen.
        File keyStore = idp.SamlIdp.selfSignedKeyStore("idp.sso.test", KDC_DIR);
        try {
            System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", idp.SamlIdp.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            assertSamlData(getToken(HTTPS_IDP + QUERY, 1));
        }
        finally {
            // Cleared in finally, so later requests and tests see the default trust store again.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        // No longer trusted, but already verified: no certificate screen, and the token is not sent.
        assertEquals(1, getToken(HTTPS_IDP + QUERY, 1).getStatusCode());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The IdP URL stays recorded as verified after the failed request.
        assertTrue(SAMLHelper.isSSLVerified(HTTPS_IDP));
    }

    private IGenericAuth generic() {
        return IGenericAuth.Stub.asInterface(bind("com.sec.android.service.singlesignon.genericssoconnection"));
    }

    @Test
    public void genericConnectionWritesTheConfigurationFromSettings() throws Exception {
        String krb5Conf = Krb5Helper.getInstance(app).getKerberosConfFilePath();
        // The krb5.conf from the base set-up, kept to show that a rejected configuration leaves it
        // unchanged.
        String pushed = new String(read(krb5Conf), StandardCharsets.UTF_8);
        Bundle settings = new Bundle();
        settings.putString("LIBDEFAULTS_DEFAULT_REALM", "sso.test");
        settings.putString("LIBDEFAULTS_DNS_CANONICALIZE_HOSTNAME", "false");
        settings.putString("FEDERATION_SERVER_URL", HTTP_IDP);
        callAs("android", SYSTEM_UID);
        // Without REALMS_KDC the settings are rejected with false and the file is not touched.
        assertFalse(generic().setConfiguration(settings));
        assertEquals(pushed, new String(read(krb5Conf), StandardCharsets.UTF_8));

        settings.putString("REALMS_KDC", "127.0.0.1:" + KDC_PORT);
        // With a KDC added the file is rewritten: "sso.test" becomes "SSO.TEST", an rdns line
        // appears although no setting named it, and the domain_realm entry follows from the realm.
        assertTrue(generic().setConfiguration(settings));
        String conf = new String(read(krb5Conf), StandardCharsets.UTF_8);
        for (String line : new String[] {"\tdefault_realm = SSO.TEST\n", "\trdns = false\n",
            "\tdns_canonicalize_hostname = false\n", "\t\tkdc = 127.0.0.1:" + KDC_PORT + "\n", "\t.sso.test = SSO.TEST\n"}) {
            assertTrue(conf, conf.contains(line));
        }
        // saml.conf holds the federation URL indented under the section header, with no trailing
        // newline.
        assertEquals("[IDPLocationURL]\n\t" + HTTP_IDP,
            new String(read(SAMLHelper.getSSOServiceSAMLDirectoryPath() + "/saml.conf"), StandardCharsets.UTF_8));

        // The realm as configured serves tokens through the same connection.
        kinit();
        callAs(APP, APP_UID);
        // For a Kerberos token the third argument is null, and the SPNEGO token is accepted by the
        // IdP as before.
        SingleSignOnServiceResponse response = call(() -> generic().getToken(SERVICE, 0, null));
        assertEquals(0, response.getStatusCode());
        assertTrue(idpAccepts(first(response)).contains(ALICE));
    }

    @Test
    public void genericConnectionGetsSamlDataFromTheIdpItNames() throws Exception {
        kinit();
        IGenericAuth binder = generic();
        // For SAML the third argument names the IdP as host:port; no SAML configuration was pushed
        // in this test.
        assertSamlData(call(() -> binder.getToken(HTTP_IDP + QUERY, 1, "idp.sso.test:" + IDP_HTTP_PORT)));
        callAs("com.example.unlisted", APP_UID + 1);
        // A caller that is not whitelisted gets status 1 through the generic binder too.
        assertEquals(1, call(() -> binder.getToken(HTTP_IDP + QUERY, 1, "idp.sso.test:" + IDP_HTTP_PORT)).getStatusCode());
    }
}
