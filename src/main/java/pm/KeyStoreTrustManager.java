/*
 * Loads a BKS keystore from the stream and builds a trust manager factory of the platform's
 * default algorithm over it. It then forwards all three trust checks to the first trust manager
 * that factory returns. Chains are judged against the loaded keystore's entries.
 */
package pm;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts the certificates of a BKS keystore.
 */
public class KeyStoreTrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public KeyStoreTrustManager(InputStream input, String password) throws IOException, NoSuchAlgorithmException {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            try {
                // The stream is closed in the finally even when loading fails, so the caller must
                // not reuse it. A null password throws NullPointerException, but the stream is
                // still closed.
                keyStore.load(input, password.toCharArray());
            } finally {
                input.close();
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // Only the first trust manager is taken and cast to X509TrustManager. Keystore and
            // certificate failures are rethrown as IOException to fit the constructor's signature.
            delegate = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (KeyStoreException | CertificateException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
