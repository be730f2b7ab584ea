/*
 * Supplies TLS pieces for network requests. getSocketFactory opens a keystore asset named by the
 * path GrsApp.getBrand returns for "/" followed by grs_sp.bks, wraps it in a KeyStoreTrustManager,
 * and returns a socket factory built on that manager. getHostnameVerifier hands back one shared
 * verifier.
 */
package com.huawei.hms.framework.network.grs.h.g;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.hms.framework.network.grs.GrsApp;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import pm.KeyStoreSocketFactory;
import pm.KeyStoreTrustManager;

import qm.CertificateHostnameVerifier;

public class TlsHelper {
    /**
     * Created once when the class loads and returned to every caller of getHostnameVerifier.
     */
    private static final HostnameVerifier HOSTNAME_VERIFIER = new CertificateHostnameVerifier();

    public static SSLSocketFactory getSocketFactory(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            String sslProxyKey = GrsApp.getInstance().getBrand("/") + "grs_sp.bks";
            InputStream input = assetManager.open(sslProxyKey);
            KeyStoreTrustManager trustManager = new KeyStoreTrustManager(input, "");
            return new KeyStoreSocketFactory(trustManager);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // An asset, algorithm or key-management failure is rethrown as an AssertionError, so
            // callers get an unchecked Error instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HOSTNAME_VERIFIER;
    }
}
