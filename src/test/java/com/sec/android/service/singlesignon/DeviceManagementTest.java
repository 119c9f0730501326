/*
 * Exercises the device-management binder end to end. Before each test, the binder is bound and the
 * caller is set to the system package and uid. Each test then drives whitelisting, configuration
 * pushes, forced re-authentication or unenrolment, and checks the files and preferences that the
 * Kerberos and SAML helpers read back; for the int-returning calls, status 0 means accepted and 1
 * refused. The last test changes the signatures the package manager reports and the calling
 * identity, showing that a caller signed like the service may manage while a differently signed or
 * unknown caller gets a SecurityException.
 */
package com.sec.android.service.singlesignon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManagerPrefs;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;
import com.sec.android.service.singlesignon.protocols.SAML.SAMLHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The device-management binder, called as the system or as apps signed otherwise. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest extends ServiceTestBase {
    /**
     * A minimal krb5.conf naming the realm; the push test compares the written file byte for byte
     * with it.
     */
    private static final byte[] KRB5_CONF = "[libdefaults]\n\tdefault_realm = SSO.TEST\n".getBytes(StandardCharsets.UTF_8);
    /**
     * The IdP section; the host and port after the scheme are what getIdpLocation returns later,
     * so this URL and the expected "idp.sso.test:18443" must change together.
     */
    private static final byte[] SAML_CONF = "[IDPLocationURL]\nhttps://idp.sso.test:18443\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Logo bytes; only that the file written at the logo path matches them exactly is checked.
     */
    private static final byte[] LOGO = {(byte) 0x89, 'P', 'N', 'G'};
    private IEnterpriseSecurityManager2 manager;

    @Before
    public void bindAsTheSystem() {
        // The binder is fetched first, then every test starts as the system; the permission test
        // relies on this when it switches identity and later switches back.
        manager = IEnterpriseSecurityManager2.Stub.asInterface(bind("com.samsung.safe.auth.mgmt2"));
        callAs("android", SYSTEM_UID);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Carries the Kerberos conf, IdP conf, logo and company name together, so one push fills every
     * location the later assertions read.
     */
    private Bundle ssoData() {
        Bundle data = new Bundle();
        data.putByteArray("SSO_KRB_CONF_DATA", KRB5_CONF);
        data.putByteArray("SSO_IDP_CONF_DATA", SAML_CONF);
        data.putByteArray("SSO_CUSTOMER_LOGO", LOGO);
        data.putString("SSO_CUSTOMER_NAME", "Example Corp");
        return data;
    }

    @Test
    public void whitelistAddsQueriesAndRemovesPackages() throws Exception {
        // Two packages added in one call return 0 and each then reads as allowed, while a package
        // never added stays false.
        assertEquals(0, manager.setAppAllowedState(new String[] {APP, "com.example.chat"}, true));
        assertTrue(manager.getAppAllowedState(APP));
        assertTrue(manager.getAppAllowedState("com.example.chat"));
        assertFalse(manager.getAppAllowedState("com.example.other"));
        assertEquals(0, manager.setAppAllowedState(new String[] {APP}, false));
        assertFalse(manager.getAppAllowedState(APP));
        // Removing a package that is no longer listed returns 1, as does a null array in either
        // direction; a null package name queries as not allowed.
        assertEquals(1, manager.setAppAllowedState(new String[] {APP}, false));
        assertEquals(1, manager.setAppAllowedState(null, true));
        assertEquals(1, manager.setAppAllowedState(null, false));
        assertFalse(manager.getAppAllowedState(null));
    }

    @Test
    public void pushedDataIsWrittenWhereItsReadersLook() throws Exception {
        // One push lands in four places: the Kerberos conf path, saml.conf in the SAML directory,
        // the logo path and the company name in the preferences.
        assertEquals(0, manager.pushSSOData(ssoData()));
        assertArrayEquals(KRB5_CONF, read(Krb5Helper.getInstance(app).getKerberosConfFilePath()));
        assertArrayEquals(SAML_CONF, read(SAMLHelper.getSSOServiceSAMLDirectoryPath() + "/saml.conf"));
        assertEquals("idp.sso.test:18443", SAMLHelper.getInstance(app).getIdpLocation());
        assertArrayEquals(LOGO, read(SingleSignOnService.getSSOServiceCustomerLogoPath()));
        assertEquals("Example Corp", EnterpriseSecurityManagerPrefs.getInstance(app).getCompanyName());
        // An empty bundle and a null bundle are both refused with 1, while setCustomerInfo with a
        // null logo still succeeds.
        assertEquals(1, manager.pushSSOData(new Bundle()));
        assertEquals(1, manager.pushSSOData(null));
        assertEquals(0, manager.setCustomerInfo("Example Corp", null));
    }

    @Test
    public void forceReauthenticateDeletesTheCredentialCache() throws Exception {
        // The test writes the cache file itself, so the assertion depends only on the file being
        // removed.
        File ccache = new File(Krb5Helper.getInstance(app).getKerberosCCacheFilePath());
        Files.write(ccache.toPath(), new byte[] {5, 4});
        assertEquals(0, manager.forceReauthenticate());
        assertFalse(ccache.exists());
        // A second call, with no cache left to delete, still returns 0.
        assertEquals(0, manager.forceReauthenticate());
    }

    @Test
    public void unenrollClearsEverythingAndLeavesTheFoldersInPlace() throws Exception {
        // Fills every store unenroll is expected to clear: the whitelist, the pushed configuration
        // and a credential cache.
        manager.setAppAllowedState(new String[] {APP}, true);
        manager.pushSSOData(ssoData());
        File ccache = new File(Krb5Helper.getInstance(app).getKerberosCCacheFilePath());
        Files.write(ccache.toPath(), new byte[] {5, 4});
        assertEquals(0, manager.unenroll());
        assertFalse(manager.getAppAllowedState(APP));
        assertNull(EnterpriseSecurityManagerPrefs.getInstance(app).getCompanyName());
        assertFalse(new File(SingleSignOnService.getSSOServiceCustomerLogoPath()).exists());
        assertFalse(ccache.exists());
        assertFalse(new File(Krb5Helper.getInstance(app).getKerberosConfFilePath()).exists());
        assertFalse(new File(SAMLHelper.getSSOServiceSAMLDirectoryPath(), "saml.conf").exists());
        assertNull(SAMLHelper.getInstance(app).getIdpLocation());
        // Only files are removed: the cache's directory and the SAML directory must still exist
        // afterwards.
        assertTrue(ccache.getParentFile().isDirectory());
        assertTrue(new File(SAMLHelper.getSSOServiceSAMLDirectoryPath()).isDirectory());
        // The whitelist accepts entries again after unenroll.
        assertEquals(0, manager.setAppAllowedState(new String[] {APP}, true));
    }

    /**
     * Registers a package with a single signature in the shadow package manager, then makes it the
     * caller for the calls that follow.
     */
    private void install(String packageName, int uid, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
        callAs(packageName, uid);
    }

    @Test
    public void onlyTheSystemOrAppsSignedLikeTheServiceMayManage() throws Exception {
        // Gives the service's own package the signature "5ec0de", so a caller installed with that
        // same signature counts as signed like the service.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature("5ec0de")};
        install("com.example.mdm", APP_UID, "5ec0de");
        assertEquals(0, manager.setAppAllowedState(new String[] {APP}, true));

        // A different signature on another uid; every call in the loop must throw
        // SecurityException, the read-only getAppAllowedState included.
        install("com.example.intruder", APP_UID + 1, "bad51900");
        // One call per pass lets a single try/catch cover all six; fail throws AssertionError,
        // which the SecurityException catch does not swallow.
        for (int call = 0; call < 6; call++) {
            try {
                switch (call) {
                    case 0: manager.setCustomerInfo("x", null); break;
                    case 1: manager.setAppAllowedState(new String[] {"com.example.intruder"}, true); break;
                    case 2: manager.getAppAllowedState(APP); break;
                    case 3: manager.forceReauthenticate(); break;
                    case 4: manager.pushSSOData(ssoData()); break;
                    default: manager.unenroll(); break;
                }
                fail("call " + call + " was allowed");
            }
            catch (SecurityException expected) {
                // as it should
            }
        }
        // A package that was never installed, so no signature exists for it, is refused as well.
        callAs("com.example.unknown", APP_UID + 2);
        try {
            manager.getAppAllowedState(APP);
            fail("an unknown caller was allowed");
        }
        catch (SecurityException expected) {
            // as it should
        }
        // Back as the system: the grant made by the matching caller stuck, and the intruder's
        // attempt to whitelist itself left nothing behind.
        callAs("android", SYSTEM_UID);
        assertTrue(manager.getAppAllowedState(APP));
        assertFalse(manager.getAppAllowedState("com.example.intruder"));
    }
}
