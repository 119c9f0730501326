/*
 * Stand-in for the host's security provider "HarmonyJSSE", which SSLCertHandler asks for its X509
 * TrustManagerFactory and which Robolectric lacks: a Provider of that name whose factory hands on
 * to the JDK's own. The host's part (the tests) registers it with Security.addProvider.
 */
package harmony;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class HarmonyJSSEProvider extends Provider {

    public HarmonyJSSEProvider() {
        super("HarmonyJSSE", "1.0", "X509 TrustManagerFactory of the JDK");
        put("TrustManagerFactory.X509", JdkTrustManagerFactory.class.getName());
    }

    public static final class JdkTrustManagerFactory extends TrustManagerFactorySpi {
        private final TrustManagerFactory mJdkFactory;

        public JdkTrustManagerFactory() throws NoSuchAlgorithmException {
            mJdkFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }

        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            mJdkFactory.init(keyStore);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            mJdkFactory.init(parameters);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return mJdkFactory.getTrustManagers();
        }
    }
}
