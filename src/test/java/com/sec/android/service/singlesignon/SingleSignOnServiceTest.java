/*
 * Checks SingleSignOnService from creation to destroy, using the fresh service the base class
 * makes for each test. It covers the folders created under the data directory, the binder onBind
 * returns for each action, how an unknown or missing action is refused, and the status a login
 * screen receives on destroy.
 */
package com.sec.android.service.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManager;
import com.sec.android.service.singlesignon.aidls.IGenericAuth;
import com.sec.android.service.singlesignon.aidls.IKrbAuth;
import com.sec.android.service.singlesignon.aidls.ISingleSignOnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start, the bind routing and the teardown. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnServiceTest extends ServiceTestBase {

    @Test
    public void startMakesFoldersAndBindsOneBinderPerAction() {
        // onCreate has already run in the base class setup, so the folders exist before any bind.
        String dataDir = app.getApplicationInfo().dataDir;
        for (String folder : new String[] {"log", "kerberos/ccache", "kerberos/logs", "saml"}) {
            assertTrue(folder, new File(dataDir, folder).isDirectory());
        }
        // For a binder in the same process, asInterface returns the local stub object itself, so
        // assertSame proves onBind hands out each singleton rather than a new object.
        assertSame(SingleSignOnServiceBinder.getInstance(app),
            ISingleSignOnService.Stub.asInterface(bind("com.samsung.safe.auth")));
        assertSame(SSOKrbAuthBinder.getInstance(app), IKrbAuth.Stub.asInterface(bind("com.samsung.krb.auth")));
        assertSame(EnterpriseSecurityManager.getInstance(app),
            IEnterpriseSecurityManager2.Stub.asInterface(bind("com.samsung.safe.auth.mgmt2")));
        assertSame(SSOGenericAuthBinder.getInstance(app),
            IGenericAuth.Stub.asInterface(bind("com.sec.android.service.singlesignon.genericssoconnection")));
    }

    @Test
    public void unknownOrMissingActionGivesNullAndAToast() {
        assertNull(bind("com.example.other"));
        assertEquals("Invalid intent action: com.example.other", ShadowToast.getTextOfLatestToast());
        // An intent with no action gets a different toast from one with an unknown action.
        assertNull(service.onBind(new Intent()));
        assertEquals(app.getString(R.string.intent_null_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyTellsAnOpenLoginScreen() {
        final long[] status = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent.getLongExtra("STATUS_CODE", 0);
            }
        }, new IntentFilter("android.intent.action.TO_LOGIN_ACTIVITY_FROM_SERVICE"));
        // On destroy the service broadcasts this status code to any open login screen.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1765327008L, status[0]);
        // A new service is built because the base class's teardown destroys the controller again.
        controller = org.robolectric.Robolectric.buildService(SingleSignOnService.class).create();
    }
}
