/*
 * Runs the service's Kerberos paths against the KDC and IdP processes that the base class starts.
 * Covered are token requests through the single-sign-on binder, the login screen that appears when
 * no ticket exists, ticket renewal after the service is restarted, and the credentials binder that
 * hands the cache and configuration to system browsers. Each test begins with the realm pushed and
 * APP whitelisted and calling, and tests that need an existing ticket run kinit first. Requests
 * that wait on the login screen are submitted to another thread, so the test can drive the screen
 * and then await the response.
 */
package com.sec.android.service.singlesignon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManagerPrefs;
import com.sec.android.service.singlesignon.activity.KerberosLoginActivity;
import com.sec.android.service.singlesignon.aidls.IKrbAuth;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

/** Kerberos tokens, log-in, TGT renewal and browser credentials against the throwaway KDC. */
@RunWith(RobolectricTestRunner.class)
public class KerberosTest extends KerberosTestBase {

    @Test
    public void whitelistedAppWithTicketGetsSpnegoToken() throws Exception {
        kinit();
        // Token type 0 gives a SPNEGO token; the IdP answers it with a SAML response naming the
        // user, which proves the ticket in the cache was used.
        SingleSignOnServiceResponse response = getToken(SERVICE, 0);
        assertEquals(0, response.getStatusCode());
        assertTrue(idpAccepts(first(response)).contains(ALICE));
    }

    @Test
    public void badTokenRequestsGiveStatusOneAndTheirMessage() throws Exception {
        kinit();
        String notWhitelisted = app.getString(R.string.application_not_whitelisted_error);
        String contactAdmin = app.getString(R.string.contact_sysadmin_and_tryagain);
        // Each row is request, token type and expected message: the unknown type 7, blank names
        // and names not in service@host form all give status 1 with the contact-admin text.
        Object[][] cases = {{SERVICE, 7, contactAdmin}, {"", 0, contactAdmin}, {"  ", 0, contactAdmin},
            {"HTTP:host.sso.test", 0, contactAdmin}, {"HTTP@host@sso.test", 0, contactAdmin}};
        for (Object[] c : cases) {
            SingleSignOnServiceResponse response = getToken((String) c[0], (Integer) c[1]);
            // The request string prefixes the assertion message, so a failing row can be told
            // apart.
            assertEquals(c[0] + "", 1, response.getStatusCode());
            assertEquals(c[0] + "", c[2], first(response));
        }
        // A caller never whitelisted gets status 1 too, but with the not-whitelisted message
        // instead.
        callAs("com.example.unlisted", APP_UID + 1);
        SingleSignOnServiceResponse response = getToken(SERVICE, 0);
        assertEquals(1, response.getStatusCode());
        assertEquals(notWhitelisted, first(response));
    }

    @Test
    public void withoutTicketTheLoginScreenLogsInAndTheRequestCompletes() throws Exception {
        // Submitted rather than called, because the request blocks until the login screen is done.
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(SERVICE, 0));
        ActivityController<KerberosLoginActivity> screen = awaitLoginScreen();
        logIn(screen.get(), USER, PASSWORD);
        SingleSignOnServiceResponse response = await(request);
        assertEquals(0, response.getStatusCode());
        assertTrue(idpAccepts(first(response)).contains(ALICE));
        // The screen finishes only once the main looper has run, hence idle before checking
        // isFinishing.
        idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndFailsTheRequest() throws Exception {
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(SERVICE, 0));
        ActivityController<KerberosLoginActivity> screen = awaitLoginScreen();
        logIn(screen.get(), USER, "wrong-password");
        String message = app.getString(R.string.incorrect_ad_username_or_password_error);
        AlertDialog dialog = null;
        // Polls up to 3000 idle rounds for a showing dialog whose message view holds the
        // wrong-password text, discarding any other dialog; if none appears, dialog stays null and
        // the click below throws.
        for (int i = 0; i < 3000 && dialog == null; i++) {
            idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog.isShowing()
                && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))) {
                dialog = null;
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
        // The finished screen is paused as Android would pause it; the request then completes with
        // status 1 and the dialog's message.
        screen.pause();
        SingleSignOnServiceResponse response = await(request);
        assertEquals(1, response.getStatusCode());
        assertEquals(message, first(response));
    }

    @Test
    public void leavingTheLoginScreenFailsTheRequest() throws Exception {
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(SERVICE, 0));
        // Pausing the screen without logging in counts as leaving it, and the request fails with
        // the contact-admin text.
        awaitLoginScreen().pause();
        SingleSignOnServiceResponse response = await(request);
        assertEquals(1, response.getStatusCode());
        assertEquals(app.getString(R.string.contact_sysadmin_and_tryagain), first(response));
    }

    @Test
    public void renewableTicketIsRenewedBeforeItEndsAlsoAfterARestart() throws Exception {
        // A ticket of 10 minutes and 6 seconds is due for renewal 6 seconds after the log-in.
        pushKrb5Conf("\tticket_lifetime = 606\n\trenew_lifetime = 1d\n");
        // The conf push ran as the system, so the app is made the caller again before asking for a
        // token.
        callAs(APP, APP_UID);
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(SERVICE, 0));
        logIn(awaitLoginScreen().get(), USER, PASSWORD);
        assertEquals(0, await(request).getStatusCode());
        // The ticket end time the service stored in preferences at login.
        long validTill = EnterpriseSecurityManagerPrefs.getInstance(app).getTicketValidity();
        assertTrue(validTill > System.currentTimeMillis());

        // Destroys the service instance that logged in and starts a new process, so the renewal
        // checked below cannot come from the old instance.
        controller.destroy();
        startNewProcess();
        long[] lifetime = new long[1];
        // Waits up to 300 rounds of 50 ms, 15 seconds, for the stored validity to change; renewal
        // is due about 6 seconds after login.
        for (int i = 0; i < 300 && EnterpriseSecurityManagerPrefs.getInstance(app).getTicketValidity() == validTill; i++) {
            Thread.sleep(50);
        }
        assertTrue(EnterpriseSecurityManagerPrefs.getInstance(app).getTicketValidity() > validTill);
        // TGTExists writes the remaining seconds into lifetime[0]; more than 600 means a fresh
        // 606-second ticket, since the old one had at most 600 left once renewal was due.
        Krb5Helper.getInstance(app).TGTExists(lifetime);
        assertTrue("seconds left: " + lifetime[0], lifetime[0] > 600);
    }

    @Test
    public void systemBrowserGetsTheCacheAndConfiguration() throws Exception {
        kinit();
        // A system-flagged package under this name gets status 0 and a list holding the cache
        // file's bytes first and the krb5.conf bytes second.
        installSystemApp("com.sec.android.app.sbrowser", APP_UID + 2);
        SingleSignOnServiceResponse response = getCredentials();
        assertEquals(0, response.getStatusCode());
        List<?> result = (List<?>) response.getResult();
        assertArrayEquals(read(ccachePath()), (byte[]) result.get(0));
        assertArrayEquals(read(Krb5Helper.getInstance(app).getKerberosConfFilePath()), (byte[]) result.get(1));

        // A system app under another package name is refused with status 2, and its message
        // arrives as bytes rather than a string.
        installSystemApp("com.example.systemapp", APP_UID + 3);
        response = getCredentials();
        assertEquals(2, response.getStatusCode());
        assertEquals(app.getString(R.string.application_not_whitelisted_error),
            new String((byte[]) this.<byte[]>first(response)));
    }

    @Test
    public void browserWithoutTicketGoesThroughTheLoginScreen() throws Exception {
        installSystemApp("com.android.browser", APP_UID + 2);
        // Submitted instead of going through getCredentials(), because the call blocks until the
        // login screen completes.
        Future<SingleSignOnServiceResponse> request = submit(IKrbAuth.Stub.asInterface(bind("com.samsung.krb.auth"))::getCredentials);
        logIn(awaitLoginScreen().get(), USER, PASSWORD);
        SingleSignOnServiceResponse response = await(request);
        assertEquals(0, response.getStatusCode());
        assertArrayEquals(read(ccachePath()), (byte[]) ((List<?>) response.getResult()).get(0));
    }

    @Test
    public void forceReauthenticateDeletesTheCacheSoTheNextRequestAsksForALogin() throws Exception {
        kinit();
        // manage() switches the caller to the system, so the app is restored before the next token
        // request.
        assertEquals(0, manage().forceReauthenticate());
        assertFalse(new File(ccachePath()).exists());
        callAs(APP, APP_UID);
        Future<SingleSignOnServiceResponse> request = submit(tokenCall(SERVICE, 0));
        // With the cache gone the request opens the login screen again, and leaving it fails the
        // request.
        awaitLoginScreen().pause();
        assertEquals(1, await(request).getStatusCode());
    }

    /**
     * Marks the package as a system app in the shadow package manager and makes it the caller.
     */
    private void installSystemApp(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
        callAs(packageName, uid);
    }

    private SingleSignOnServiceResponse getCredentials() throws Exception {
        IKrbAuth binder = IKrbAuth.Stub.asInterface(bind("com.samsung.krb.auth"));
        return call(binder::getCredentials);
    }
}
