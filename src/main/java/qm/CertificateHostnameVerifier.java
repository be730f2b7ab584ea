/*
 * verify takes the first peer certificate and collects its names with names. It accepts when
 * matches finds one equal to the host, with both sides lowercased in the English locale so case
 * never decides. A failure to read the session's certificates or to parse the alternative names
 * yields false.
 */
package qm;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Accepts a host only when it matches a name in the peer's certificate: its DNS subject
 * alternative names, else its common name. A wildcard stands for one whole left-most label.
 */
public class CertificateHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
            for (String name : names(certificate)) {
                if (matches(host.toLowerCase(Locale.ENGLISH), name.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        } catch (SSLException | CertificateParsingException e) {
            return false;
        }
        return false;
    }

    private static List<String> names(X509Certificate certificate) throws CertificateParsingException {
        List<String> names = new ArrayList<>();
        Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
        if (alternatives != null) {
            for (List<?> entry : alternatives) {
                // Index 0 of each entry is the GeneralName tag, and 2 is dNSName, so IP addresses
                // and other name kinds are never collected.
                if (((Integer) entry.get(0)) == 2) {
                    names.add((String) entry.get(1));
                }
            }
        }
        // The common name is consulted only when no DNS name exists, and only the first CN part is
        // taken.
        if (names.isEmpty()) {
            for (String part : certificate.getSubjectX500Principal().getName(X500Principal.RFC2253).split(",")) {
                if (part.startsWith("CN=")) {
                    names.add(part.substring(3));
                    break;
                }
            }
        }
        return names;
    }

    private static boolean matches(String host, String name) {
        if (!name.startsWith("*.")) {
            return host.equals(name);
        }
        // With the name *.b.c, the suffix is .b.c (4 characters). Host a.b.c gives label 1, and
        // its first dot sits at index 1, so it matches. Host x.a.b.c gives label 3, but its first
        // dot is at 1, so it fails. Host b.c gives label -1.
        String suffix = name.substring(1);
        int label = host.length() - suffix.length();
        return label > 0 && host.endsWith(suffix) && host.indexOf('.') == label;
    }
}
