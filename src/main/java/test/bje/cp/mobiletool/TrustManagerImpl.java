package test.bje.cp.mobiletool;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts the panel's certificate, which the panel makes itself; the connection's
 * HostnameVerifier likewise accepts any host.
 */
public class TrustManagerImpl
    implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty list names no certificate authority to the peer, so a client may offer any
        // certificate.
        return new X509Certificate[0];
    }
}
