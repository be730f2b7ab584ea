/*
 * Checks TlsHelper's socket factory and hostname verifier against keys and certificates loaded
 * from PKCS12 test resources. handshake runs a loopback TLS server that presents the named key and
 * connects to it through the helper's factory, so a failed trust check surfaces as an exception
 * from the client handshake. verify hands the verifier a proxied session whose every method
 * returns the named certificate. The tests show that trust depends on the device brand set through
 * ShadowBuild, and that hostname matching follows the names in the certificate.
 */
package com.huawei.hms.framework.network.grs.h.g;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import javax.net.ssl.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TlsTest {
    /**
     * Loads name.p12 from the test classpath; the same password also unlocks the private key in
     * handshake.
     */
    private static KeyStore p12(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(TlsTest.class.getResourceAsStream("/" + name + ".p12"), "secret".toCharArray());
        return ks;
    }

    /** Handshakes TlsHelper's factory with a loopback server holding the key in name.p12. */
    private static void handshake(String name) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(p12(name), "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the JDK defaults in place; the server
        // never asks for a client certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort.
        try (ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0)) {
            new Thread(() -> {
                // The server thread swallows its own errors, so only the client side decides the
                // outcome.
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                } catch (Exception ignored) {
                }
            }).start();
            SSLSocketFactory f = TlsHelper.getSocketFactory(RuntimeEnvironment.getApplication());
            try (SSLSocket s = (SSLSocket) f.createSocket("localhost", server.getLocalPort())) {
                // An untrusted server certificate makes this throw an SSLException, which
                // propagates out of handshake.
                s.startHandshake();
            }
        }
    }

    private static boolean verify(String host, String name) throws Exception {
        Certificate[] chain = {p12(name).getCertificate(name)};
        // The proxy answers every SSLSession method with the same one-certificate chain, so this
        // works only while the verifier asks the session for nothing but its peer certificates.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(TlsTest.class.getClassLoader(),
                new Class<?>[] {SSLSession.class}, (p, m, args) -> chain);
        return TlsHelper.getHostnameVerifier().verify(host, session);
    }

    @Test
    public void defaultBrandTrustsOnlyBundledCa() throws Exception {
        ShadowBuild.setBrand("HUAWEI");
        handshake("leaf");
        // Under the HUAWEI brand, the server holding "leaf" is accepted but the one holding
        // "other" fails the handshake.
        assertThrows(SSLException.class, () -> handshake("other"));
    }

    @Test
    public void otherBrandNeedsItsOwnKeystoreFolder() {
        ShadowBuild.setBrand("HONOR");
        // Under the HONOR brand, getSocketFactory fails with AssertionError instead of returning a
        // factory.
        assertThrows(AssertionError.class, () -> TlsHelper.getSocketFactory(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void verifierMatchesCertificateNames() throws Exception {
        assertTrue(verify("example.com", "leaf"));
        // Matching ignores case here, yet one extra label, as in a.api.example.com, is refused.
        assertTrue(verify("api.Example.com", "leaf"));
        assertFalse(verify("example.org", "leaf"));
        assertFalse(verify("a.api.example.com", "leaf"));
        // the common name counts only when there are no alternative names
        assertFalse(verify("cn.example.org", "leaf"));
        assertTrue(verify("other.example.net", "other"));
    }
}
