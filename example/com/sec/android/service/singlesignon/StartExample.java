/*
 * Drives SingleSignOnService the way Android would, but in one Robolectric process: the
 * ServiceController creates it, and each onBind result is used directly as the binder a client
 * would get. run() starts the command-line Kerberos tools with KRB5_CONFIG and KRB5CCNAME pointing
 * at the files Krb5Helper uses, so the tools and the service share one configuration and ticket
 * cache. The order matters: the KDC must be up before its krb5.conf is pushed, the app is
 * whitelisted before it asks, and kinit fills the cache before getToken reads it.
 */
package com.sec.android.service.singlesignon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.service.singlesignon.aidls.ISingleSignOnService;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: plays Android's part on Robolectric. It creates SingleSignOnService as Android
 * does, binds each of its four actions and one unknown action, and prints what each bind gave
 * (to stderr: the service's logger silences System.out). Then, with a throwaway KDC from
 * kdc/kdc.sh, device management pushes the realm's krb5.conf and whitelists an app, the user
 * holds a ticket, and the app asks for a Kerberos token.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // create() runs onCreate, so the service is set up before any bind.
        ServiceController<SingleSignOnService> controller =
            Robolectric.buildService(SingleSignOnService.class).create();
        String[] actions = {"com.samsung.safe.auth", "com.samsung.krb.auth", "com.samsung.safe.auth.mgmt2",
            "com.sec.android.service.singlesignon.genericssoconnection", "com.example.unknown"};
        // The unknown action shows what onBind gives for an action it does not handle, printed as
        // "null" if it returns no binder.
        for (String action : actions) {
            IBinder binder = controller.get().onBind(new Intent(action));
            System.err.println("bind " + action + " -> "
                + (binder == null ? "null" : binder.getClass().getSimpleName()));
        }

        File kdc = new File("target/kdc-start");
        // Starts the KDC on port 18089 with a service principal for HTTP/host.sso.test, writing
        // its files, krb5.conf among them, under target/kdc-start.
        run(null, "bash", "kdc/kdc.sh", "start", kdc.getPath(), "18089", "HTTP/host.sso.test");
        try {
            // Robolectric's shadow makes Binder.getCallingUid() return the system uid, so the
            // management calls below appear to come from the system.
            ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
            // asInterface finds the local Stub through queryLocalInterface and returns it without
            // a Proxy, so these calls run directly in this thread.
            IEnterpriseSecurityManager2 manager = IEnterpriseSecurityManager2.Stub.asInterface(
                controller.get().onBind(new Intent("com.samsung.safe.auth.mgmt2")));
            Bundle data = new Bundle();
            data.putByteArray("SSO_KRB_CONF_DATA", Files.readAllBytes(new File(kdc, "krb5.conf").toPath()));
            System.err.println("pushSSOData(krb5.conf) -> " + manager.pushSSOData(data));
            System.err.println("setAppAllowedState(com.example.mail) -> "
                + manager.setAppAllowedState(new String[] {"com.example.mail"}, true));

            // kinit reads the password from stdin and, through run's environment, writes the
            // ticket into the service's credential cache.
            run("alice-password\n", "kinit", "alice");
            ShadowBinder.setCallingUid(10050);
            // Maps uid 10050 to the package whitelisted above, so a lookup of the caller's package
            // name gives com.example.mail.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(10050, "com.example.mail");
            SingleSignOnServiceResponse response = ISingleSignOnService.Stub.asInterface(
                controller.get().onBind(new Intent("com.samsung.safe.auth"))).getToken("HTTP@host.sso.test", 0);
            System.err.println("getToken(HTTP@host.sso.test, 0) -> status " + response.getStatusCode() + ": "
                + response.getResult());
        }
        finally {
            // Runs in finally so the KDC is stopped and the service destroyed even when a step
            // above throws.
            run(null, "bash", "kdc/kdc.sh", "stop", kdc.getPath());
            controller.destroy();
        }
    }

    /** Runs a command with the service's Kerberos files, giving it this input. */
    private static void run(String input, String... command) throws Exception {
        // Merging stderr into stdout keeps the one stream read below complete, so a failure
        // message carries the tool's errors.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Krb5Helper helper = Krb5Helper.getInstance(RuntimeEnvironment.getApplication());
        builder.environment().put("KRB5_CONFIG", helper.getKerberosConfFilePath());
        builder.environment().put("KRB5CCNAME", helper.getKerberosCCacheFilePath());
        Process process = builder.start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes());
        }
        // Closed even with no input, so a command that reads stdin sees end of input and does not
        // wait.
        process.getOutputStream().close();
        // Output is read fully before waitFor, so a command that writes a lot cannot block on a
        // full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}
