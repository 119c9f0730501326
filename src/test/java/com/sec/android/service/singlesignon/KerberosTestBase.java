/*
 * Shared set-up for tests against a real Kerberos realm. On first use in the JVM, a shell script
 * starts a KDC and a separate Java process runs the IdP. Before each test, the base pushes a
 * krb5.conf for the realm as the system, whitelists APP and makes APP the caller. Helpers run
 * kinit into the service's cache, build token requests on the single-sign-on binder, wait for the
 * screens and services the service starts, and check a token by presenting it to the IdP. The
 * ports and names here must match what the script and the IdP process are given.
 */
package com.sec.android.service.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.sec.android.service.singlesignon.activity.KerberosLoginActivity;
import com.sec.android.service.singlesignon.aidls.ISingleSignOnService;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The throwaway KDC (kdc/kdc.sh, started once for the test run), the service configured for its
 * realm by device management, and the user's part on the login screen.
 */
public abstract class KerberosTestBase extends ServiceTestBase {
    /**
     * Written into every pushed krb5.conf and given to the script, so both sides agree on the KDC
     * address.
     */
    protected static final int KDC_PORT = 18088;
    protected static final int IDP_HTTP_PORT = 18080;
    protected static final int IDP_HTTPS_PORT = 18443;
    /**
     * Working directory of the KDC; the IdP is given the krb5.conf and services.keytab from it.
     */
    protected static final File KDC_DIR = new File("target/kdc");
    /**
     * The GSS-API service@host form; the script is given the matching name HTTP/host.sso.test.
     */
    protected static final String SERVICE = "HTTP@host.sso.test";
    protected static final String USER = "alice@sso.test";
    protected static final String SP_URL = "https://sp.sso.test/acs";
    /**
     * The NameID the IdP emits for the test user, realm upper-cased; tests search decoded
     * responses for it.
     */
    protected static final String ALICE = "<saml:NameID>alice@SSO.TEST</saml:NameID>";
    protected static final String PASSWORD = "alice-password";
    /**
     * Read and set only inside the synchronized startKdc, so the KDC and IdP start once per JVM.
     */
    private static boolean sKdcStarted;

    @Before
    public void configureRealm() throws Exception {
        // manage() leaves the caller as the system, so the caller is set to APP last, after the
        // push and the whitelist.
        startKdc();
        pushKrb5Conf("");
        manage().setAppAllowedState(new String[] {APP}, true);
        callAs(APP, APP_UID);
    }

    private static synchronized void startKdc() throws Exception {
        if (!sKdcStarted) {
            // Passes the directory, the port and the service names for the HTTP host and for the
            // IdP on each of its ports.
            script("start", KDC_DIR.getPath(), String.valueOf(KDC_PORT), "HTTP/host.sso.test",
                "http/idp.sso.test:" + IDP_HTTP_PORT, "http/idp.sso.test:" + IDP_HTTPS_PORT);
            // The KDC outlives single tests, so it is stopped by a hook at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> script("stop", KDC_DIR.getPath())));
            sKdcStarted = true;
            // Started after the script, because the IdP is handed the krb5.conf and
            // services.keytab in KDC_DIR.
            startIdp(IDP_HTTP_PORT, IDP_HTTPS_PORT, "idp.sso.test");
        }
    }

    /** Starts the IdP stand-in (stubs/idp) as a process of its own, for the rest of the test run. */
    protected static void startIdp(int httpPort, int httpsPort, String certificateHost) throws Exception {
        // Runs the IdP main class from target/classes on the same Java; the arguments are the KDC
        // config, the keytab, the SP URL, both ports, the host its certificate names and KDC_DIR.
        Process idp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
            "idp.SamlIdp", new File(KDC_DIR, "krb5.conf").getPath(), new File(KDC_DIR, "services.keytab").getPath(),
            SP_URL, String.valueOf(httpPort), String.valueOf(httpsPort), certificateHost, KDC_DIR.getPath())
            .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(idp::destroy));
        // Blocks until the first output line, which must be exactly "ready"; stderr is merged, so
        // an early error line fails this assertion and shows as the actual value.
        assertEquals("ready", new java.io.BufferedReader(new java.io.InputStreamReader(idp.getInputStream())).readLine());
    }

    /** What the IdP answers to a Negotiate token: the decoded SAML Response, naming the user it proved. */
    protected static String idpAccepts(String base64Token) throws Exception {
        // Sends the token in a Negotiate Authorization header to the plain HTTP port; a 200 answer
        // holds a form whose SAMLResponse field is base64, decoded here and returned.
        java.net.HttpURLConnection get = (java.net.HttpURLConnection)
            new java.net.URL("http://127.0.0.1:" + IDP_HTTP_PORT + "/").openConnection();
        get.setRequestProperty("Authorization", "Negotiate " + base64Token);
        assertEquals(200, get.getResponseCode());
        String form = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(form, m.find());
        return new String(java.util.Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
    }

    private static void script(String... args) {
        try {
            String[] command = new String[args.length + 2];
            command[0] = "bash";
            command[1] = "kdc/kdc.sh";
            System.arraycopy(args, 0, command, 2, args.length);
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so the script cannot stall on a full pipe, and it
            // becomes the failure message for a non-zero exit.
            String output = new String(p.getInputStream().readAllBytes());
            assertEquals(output, 0, p.waitFor());
        }
        catch (Exception e) {
            // Rethrown as AssertionError, unchecked, so the shutdown-hook lambda can call this as
            // well.
            throw new AssertionError(e);
        }
    }

    /** The device-management binder, called as the system. */
    protected IEnterpriseSecurityManager2 manage() {
        // The caller stays the system after this returns; app-side calls need callAs first.
        callAs("android", SYSTEM_UID);
        return IEnterpriseSecurityManager2.Stub.asInterface(bind("com.samsung.safe.auth.mgmt2"));
    }

    /** Pushes a krb5.conf for SSO.TEST with these extra libdefaults lines. */
    protected void pushKrb5Conf(String libdefaults) throws Exception {
        String conf = "[libdefaults]\n\tdefault_realm = SSO.TEST\n\trdns = false\n\tdns_canonicalize_hostname = false\n"
            + "\tdns_lookup_kdc = false\n" + libdefaults + "\n[realms]\n\tSSO.TEST = {\n\t\tkdc = 127.0.0.1:" + KDC_PORT
            + "\n\t}\n\n[domain_realm]\n\t.sso.test = SSO.TEST\n";
        Bundle data = new Bundle();
        data.putByteArray("SSO_KRB_CONF_DATA", conf.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, manage().pushSSOData(data));
    }

    protected String ccachePath() {
        return Krb5Helper.getInstance(app).getKerberosCCacheFilePath();
    }

    /** The user already holds a ticket (MIT's kinit into the service's cache). */
    protected void kinit() throws Exception {
        // KRB5_CONFIG and KRB5CCNAME point kinit at the service's own configuration and cache, so
        // the service finds the ticket as if it had obtained it.
        ProcessBuilder kinit = new ProcessBuilder("kinit", "alice").redirectErrorStream(true);
        kinit.environment().put("KRB5_CONFIG", Krb5Helper.getInstance(app).getKerberosConfFilePath());
        kinit.environment().put("KRB5CCNAME", ccachePath());
        Process p = kinit.redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // The password and a newline are written to kinit's standard input and flushed.
        p.getOutputStream().write((PASSWORD + "\n").getBytes());
        p.getOutputStream().flush();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
    }

    protected SingleSignOnServiceResponse getToken(String request, int tokenType) throws Exception {
        return call(tokenCall(request, tokenType));
    }

    /**
     * The binder is bound when the callable is built, on the test thread; only getToken runs when
     * the callable runs, possibly on another thread.
     */
    protected java.util.concurrent.Callable<SingleSignOnServiceResponse> tokenCall(String request, int tokenType) {
        ISingleSignOnService binder = ISingleSignOnService.Stub.asInterface(bind("com.samsung.safe.auth"));
        return () -> binder.getToken(request, tokenType);
    }

    /** Waits for the service to open the login screen, and opens it as Android would. */
    protected ActivityController<KerberosLoginActivity> awaitLoginScreen() throws Exception {
        // The activity is built from the intent the service started, so it receives the same
        // extras.
        Intent started = awaitStartedActivity();
        assertEquals(KerberosLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(KerberosLoginActivity.class, started).setup();
    }

    protected Intent awaitStartedActivity() throws Exception {
        // Up to 3000 rounds, idling the main looper between checks so work posted by the service
        // can start the activity.
        for (int i = 0; i < 3000; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            idle();
        }
        throw new AssertionError("no screen was opened");
    }

    /** Types the name and password, presses Login and runs the log-in service that is asked for. */
    protected void logIn(KerberosLoginActivity screen, String user, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // The click makes the screen start the log-in service, but the shadow only records that
        // intent, so the test builds the service and delivers the start command itself.
        screen.findViewById(R.id.login).performClick();
        Intent loginService = null;
        for (int i = 0; i < 3000 && loginService == null; i++) {
            idle();
            loginService = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the log-in service was not started", loginService);
        // Flags 0 and start id 1, as a first start would receive.
        Robolectric.buildService(KerberosRequestProcessor.UserLoginService.class, loginService).create()
            .startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T first(SingleSignOnServiceResponse response) {
        // Unchecked: the caller chooses T to match the first result item, String for tokens and
        // messages, byte[] for the credentials refusal.
        return ((ArrayList<T>) response.getResult()).get(0);
    }

    protected static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }
}
