/*
 * Checks DefaultHostnameVerifier against real certificates that the JDK's keytool generates for
 * each case, without Robolectric. Certificates with DNS names are matched on those names alone,
 * certificates without them fall back to the common name, and both ignore case and match whole
 * labels only.
 */
package com.sec.android.service.singlesignon.protocols.SAML;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/** The host-name rule of the IdP certificate check. */
public class DefaultHostnameVerifierTest {

    /**
     * Makes a self-signed EC certificate with the given subject and an optional subjectAltName,
     * and returns it from a throwaway PKCS12 store.
     */
    private static X509Certificate certificate(String dname, String subjectAltName) throws Exception {
        File store = File.createTempFile("cert", ".p12");
        // The empty temp file is deleted so keytool creates the store itself rather than trying to
        // read an empty file as one.
        store.delete();
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "c", "-keyalg", "EC", "-dname", dname, "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", "password");
        if (subjectAltName != null) {
            keytool.command().add("-ext");
            keytool.command().add("SAN=" + subjectAltName);
        }
        Process p = keytool.redirectErrorStream(true).start();
        // Output is drained before waitFor so that a full pipe cannot block keytool.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "password".toCharArray());
        }
        Files.delete(store.toPath());
        return (X509Certificate) keyStore.getCertificate("c");
    }

    private static void assertVerifies(X509Certificate cert, boolean expected, String... hosts) throws Exception {
        for (String host : hosts) {
            assertEquals(host, expected, new DefaultHostnameVerifier().verify(host, cert));
        }
    }

    @Test
    public void dnsNamesWinOverTheCommonNameAndCaseIsIgnored() throws Exception {
        X509Certificate cert = certificate("CN=cn.sso.test, O=Example", "dns:idp.sso.test,dns:login.sso.test");
        assertVerifies(cert, true, "idp.sso.test", "IDP.SSO.Test", "login.sso.test");
        // With DNS names present, the common name no longer matches, and neither do a parent
        // domain, a longer name or a name with a prefix.
        assertVerifies(cert, false, "cn.sso.test", "sso.test", "idp.sso.test.evil", "xidp.sso.test");
    }

    @Test
    public void withoutDnsNamesTheCommonNameCounts() throws Exception {
        X509Certificate cert = certificate("CN=Idp.Sso.Test, OU=Single sign-on", null);
        // Without DNS names, the mixed-case common name Idp.Sso.Test matches idp.sso.test.
        assertVerifies(cert, true, "idp.sso.test");
        assertVerifies(cert, false, "other.sso.test");
    }

    @Test
    public void aWildcardMatchesExactlyOneLabel() throws Exception {
        X509Certificate cert = certificate("CN=wildcard", "dns:*.sso.test");
        assertVerifies(cert, true, "idp.sso.test", "WWW.sso.test");
        // The wildcard stands for exactly one non-empty label, so it matches neither the bare
        // domain, nor two labels, nor an empty label, nor a longer suffix.
        assertVerifies(cert, false, "sso.test", "a.idp.sso.test", ".sso.test", "idp.sso.test.example");
    }
}
