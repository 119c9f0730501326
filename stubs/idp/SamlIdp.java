/*
 * Stand-in for a SAML identity provider that authenticates users by Kerberos (Negotiate), which
 * can't be had here. It serves HTTP and HTTPS (a self-signed certificate made with the JDK's
 * keytool) on 127.0.0.1 for the name idp.sso.test. A GET without Authorization answers 401 with
 * "WWW-Authenticate: Negotiate"; a GET with "Authorization: Negotiate <token>" has the SPNEGO token
 * accepted by the JDK's own GSS with the KDC's keytab and answers an HTML form that posts a Base64
 * SAML Response naming the proved principal to the service provider; a token that fails answers 401.
 * It runs as a process of its own (the JDK's GSS classes can't run inside Robolectric's sandbox):
 *   java -cp target/classes idp.SamlIdp KRB5_CONF KEYTAB SP_URL HTTP_PORT HTTPS_PORT CERT_HOST FOLDER
 * and prints "ready" once it listens.
 */
package idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public class SamlIdp {
    public static final String STORE_PASSWORD = "idp-store";
    private final String mKeytab;
    private final String mServiceProviderUrl;
    private HttpServer mHttp;
    private HttpsServer mHttps;

    /**
     * @param krb5Conf the realm's krb5.conf, for the JDK's Kerberos
     * @param keytab the keytab holding the IdP's service principals (http/idp.sso.test:PORT)
     * @param serviceProviderUrl where the form posts the SAML Response
     */
    public SamlIdp(String krb5Conf, String keytab, String serviceProviderUrl) {
        System.setProperty("java.security.krb5.conf", krb5Conf);
        mKeytab = keytab;
        mServiceProviderUrl = serviceProviderUrl;
    }

    public static void main(String[] args) throws Exception {
        SamlIdp idp = new SamlIdp(args[0], args[1], args[2]);
        idp.start(Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5], new File(args[6]));
        System.out.println("ready");
        System.out.flush();
    }

    /** Starts HTTP on httpPort and HTTPS on httpsPort with a certificate for certificateHost. */
    public void start(int httpPort, int httpsPort, String certificateHost, File folder) throws Exception {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext(selfSignedKeyStore(certificateHost, folder))));
        mHttps.createContext("/", this::handle);
        mHttps.start();
    }

    /** A PKCS12 key store with a self-signed certificate for host, made by the JDK's keytool. */
    public static File selfSignedKeyStore(String host, File folder) throws Exception {
        File store = new File(folder, host + ".p12");
        if (!store.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "idp", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed for " + host);
            }
        }
        return store;
    }

    private static SSLContext sslContext(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String principal = null;
        if (authorization != null && authorization.startsWith("Negotiate ")) {
            try {
                principal = acceptedPrincipal(Base64.getDecoder().decode(authorization.substring(10).trim()));
            }
            catch (Exception e) {
                System.err.println("IdP: token refused: " + e);
            }
        }
        if (principal == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
            send(exchange, 401, "<html><body>Unauthorized</body></html>");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String relayState = "";
        if (query != null && query.contains("RelayState=")) {
            relayState = query.substring(query.indexOf("RelayState=") + 11).split("&")[0];
        }
        send(exchange, 200, "<html><body onload=\"document.forms[0].submit()\">"
            + "<form method=\"post\" action=\"" + mServiceProviderUrl + "\">"
            + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + samlResponse(principal) + "\"/>"
            + "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState + "\"/>"
            + "</form></body></html>");
    }

    private String samlResponse(String principal) {
        String now = Instant.now().toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID()
            + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + mServiceProviderUrl + "\">"
            + "<saml:Issuer>http://idp.sso.test</saml:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
            + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
            + "<saml:Issuer>http://idp.sso.test</saml:Issuer>"
            + "<saml:Subject><saml:NameID>" + principal + "</saml:NameID></saml:Subject>"
            + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
            + "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos</saml:AuthnContextClassRef></saml:AuthnContext>"
            + "</saml:AuthnStatement></saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Accepts a SPNEGO or Kerberos token with the keytab and gives the client's principal. */
    private synchronized String acceptedPrincipal(final byte[] token) throws Exception {
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new HashMap<String, String>();
                options.put("useKeyTab", "true");
                options.put("keyTab", mKeytab);
                options.put("principal", "*");
                options.put("storeKey", "true");
                options.put("isInitiator", "false");
                options.put("doNotPrompt", "true");
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext login = new LoginContext("idp", null, null, configuration);
        login.login();
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
            GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
            context.acceptSecContext(token, 0, token.length);
            return context.getSrcName().toString();
        });
    }
}
