/*
 * Collects material parsed by OpenSSLData into two in-memory JKS keystores and builds a TLS socket
 * factory from them. CA certificates go in as trusted entries and key/certificate pairs as key
 * entries. getSocketFactory reads the verifyServer and hackTimeout flags once while building the
 * context, so those flags and all loads must come before it is called.
 */
package net.solnetix.seer.tbcontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
  Loads CA certificates and key/cert pairs and returns a socket factory.
 */
public class ContextWrapper {
    /**
     * One fixed password protects every key entry and is passed again to KeyManagerFactory.init;
     * the two uses must match or the keys cannot be recovered.
     */
    private static char blankpass[] = "blankpass".toCharArray();
    /**
     * Shared by both stores, so every load gets a distinct alias; loading a CA then a cert gives
     * "ca1" then "node2".
     */
    private int counter = 1;
    private boolean verifyServer = true;
    private boolean hackTimeout = false;

    private KeyStore trustedcerts;
    private KeyStore mycerts;


    public ContextWrapper() 
        throws GeneralSecurityException, IOException {
        trustedcerts = KeyStore.getInstance("JKS");
        // load(null, null) initializes an empty keystore; setting entries on a keystore that was
        // never loaded throws KeyStoreException.
        trustedcerts.load(null, null);
        mycerts = KeyStore.getInstance("JKS");
        mycerts.load(null, null);
    }

    public void hackTimeout(boolean yes)
    {
        hackTimeout = yes;
    }

    public void verifyServer(boolean yes) 
    {
        verifyServer = yes;
    }

    public void loadCA(InputStream data) 
        throws GeneralSecurityException, IOException {
        OpenSSLData ossl = new OpenSSLData(new InputStreamReader(data));
        trustedcerts.setCertificateEntry("ca" + counter, 
                                               ossl.getCert());
        counter++;
    }

    public void loadCert(InputStream data) 
        throws GeneralSecurityException, IOException {
        OpenSSLData ossl = new OpenSSLData(new InputStreamReader(data));
        // The key entry holds a one-element chain: only the certificate parsed from the same input
        // as the key.
        mycerts.setKeyEntry("node" + counter, ossl.getKey(), blankpass, new Certificate[]{ossl.getCert()});
        counter++;
    }

    public javax.net.ssl.SSLSocketFactory getSocketFactory()
        throws GeneralSecurityException {
        TrustManagerFactory tmf = 
            TrustManagerFactory.getInstance("SunX509");
        tmf.init(trustedcerts);
        KeyManagerFactory kmf = 
            KeyManagerFactory.getInstance("SunX509");
        kmf.init(mycerts, blankpass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // When verifyServer is false, the certificates added by loadCA are not consulted for the
        // server.
        if (verifyServer)
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        else {
            TrustManager trusted[] = new TrustManager[] {
                new WhoCaresTrustManager()
            };
            ctx.init(kmf.getKeyManagers(), trusted, null);
        }
        // Sets the client session cache timeout to 1 second, so a cached session is kept for at
        // most that long.
        if (hackTimeout)
            ctx.getClientSessionContext().setSessionTimeout(1);
        return ctx.getSocketFactory();
    }

    static class WhoCaresTrustManager implements X509TrustManager
    {
        X509Certificate blank[] = new X509Certificate[0];
        public WhoCaresTrustManager() {};
        public void checkClientTrusted(X509Certificate [] chain, 
                                       String authType)
            throws CertificateException {
            return;
        }
        public void checkServerTrusted(X509Certificate [] chain, 
                                       String authType)
            throws CertificateException {
            return;
        }
        public X509Certificate[] getAcceptedIssuers() {
            return blank;
        }
    }

}
