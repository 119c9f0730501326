package com.sec.android.service.singlesignon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.utility.ApplicationLogger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part: starts SingleSignOnService in a fresh "process" for each test (the
 * singletons that outlive onDestroy are cleared, as a new process would have them), binds it and
 * makes binder calls from a caller's uid on a binder thread while the main looper runs.
 */
public abstract class ServiceTestBase {
    private static final String PKG = "com.sec.android.service.singlesignon.";
    private static final String[][] PROCESS_STATICS = {
        {"SingleSignOnServiceBinder", "sSingleSignOnServiceBinder"},
        {"SSOKrbAuthBinder", "sSSOKrbAuthBinder"},
        {"SSOGenericAuthBinder", "sSSOGenericAuthBinder"},
        {"SecurityManager.EnterpriseSecurityManager", "sEnterpriseSecurityManager"},
        {"SecurityManager.EnterpriseSecurityManagerDB", "instance"},
        {"SecurityManager.EnterpriseSecurityManagerPrefs", "sEnterpriseSecurityManagerPrefs"},
        {"protocols.Kerberos.KerberosRequestProcessor", "instance"},
        {"protocols.SAML.SAMLHelper", "sIdpLocationUrl"},
        {"protocols.SAML.SAMLHelper", "sIdpUrl"},
        {"protocols.SAML.SAMLHelper", "sServiceName"},
    };
    protected static final int SYSTEM_UID = 1000;
    protected static final int APP_UID = 10050;
    protected static final String APP = "com.example.mail";

    private final ExecutorService binderThread = Executors.newSingleThreadExecutor();
    protected Application app;
    protected ServiceController<SingleSignOnService> controller;
    protected SingleSignOnService service;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startNewProcess();
    }

    /** Starts the service as a new process would: none of the last one's statics are left. */
    protected void startNewProcess() throws Exception {
        KerberosRequestProcessor.getInstance(null).cancelTGTRenewal();
        ApplicationLogger.destroyInstance(app);
        for (String[] s : PROCESS_STATICS) {
            Field f = Class.forName(PKG + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        com.sec.android.service.singlesignon.protocols.SAML.SAMLHelper.clearSSLVerificationDomains();
        controller = Robolectric.buildService(SingleSignOnService.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        binderThread.shutdownNow();
        KerberosRequestProcessor.getInstance(null).cancelTGTRenewal();
        controller.destroy();
    }

    protected IBinder bind(String action) {
        return service.onBind(new Intent(action));
    }

    /** Makes the next binder calls come from this package and uid. */
    protected void callAs(String packageName, int uid) {
        ShadowBinder.setCallingUid(uid);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
    }

    /** Makes a binder call on a binder thread; the call may wait for the user or the network. */
    protected <T> Future<T> submit(Callable<T> binderCall) {
        return binderThread.submit(binderCall);
    }

    /** Runs the main looper until the binder call returns. */
    protected <T> T await(Future<T> result) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            idle();
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    protected <T> T call(Callable<T> binderCall) throws Exception {
        return await(submit(binderCall));
    }

    protected void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
