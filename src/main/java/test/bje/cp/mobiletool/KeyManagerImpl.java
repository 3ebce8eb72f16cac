/*
 * Supplies one fixed alias, with the key and certificate given at construction, to the client side
 * of a TLS handshake. getClientAliases and chooseClientAlias offer the alias only when a requested
 * key type equals the private key's algorithm name, such as "RSA". getCertificateChain and
 * getPrivateKey then resolve that alias to a one-certificate chain and the key. Both server
 * methods answer null, so an instance offers no server credentials.
 */
package test.bje.cp.mobiletool;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers one private key and its certificate, the one the panel issued, as the credentials of
 * the TLS handshake.
 */
public class KeyManagerImpl
    implements X509KeyManager {

    private static final String ALIAS = "mobiletool";

    private PrivateKey privateKey = null;
    private X509Certificate certificate = null;

    public KeyManagerImpl(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // A null private key from the constructor makes this throw NullPointerException rather
        // than answer null.
        return keyType.equals(privateKey.getAlgorithm()) ? new String[] {ALIAS} : null;
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // The first matching key type wins; an empty array, or one with no match, gives null and
        // no client certificate is sent.
        for (int i = 0; i < keyTypes.length; i++) {
            if (keyTypes[i].equals(privateKey.getAlgorithm())) {
                return ALIAS;
            }
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        // ALIAS.equals is called on the constant, so any other alias, null included, gives null
        // instead of throwing.
        return ALIAS.equals(alias) ? new X509Certificate[] {certificate} : null;
    }

    public PrivateKey getPrivateKey(String alias) {
        return ALIAS.equals(alias) ? privateKey : null;
    }
}
