/*
 * Each getTransport call builds a new Sun HTTP transport that overrides newURLConnection to set
 * this factory's hostname verifier on HTTPS connections. It also gives that transport the SSL
 * socket factory the parent class holds at that moment.
 */
package net.solnetix.seer.tbcontrol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/*
  Transport factory that hands both the SSL socket factory and a
  hostname verifier to every HTTPS connection it opens.
 */
public class TransportPlusFactory extends XmlRpcSun15HttpTransportFactory {
    /**
     * Null leaves each connection with whatever verifier HttpsURLConnection uses by default.
     */
    private HostnameVerifier verifier;

    public TransportPlusFactory(XmlRpcClient client) {
        super(client);
    }

    public void setHostnameVerifier(HostnameVerifier verifier) {
        this.verifier = verifier;
    }

    public XmlRpcTransport getTransport() {
        XmlRpcSun15HttpTransport transport =
            new XmlRpcSun15HttpTransport(getClient()) {
                protected URLConnection newURLConnection(URL url)
                    throws IOException {
                    URLConnection conn = super.newURLConnection(url);
                    // The field is read as each connection opens, so a verifier set after
                    // getTransport still reaches later connections of that transport.
                    if (verifier != null && conn instanceof HttpsURLConnection)
                        ((HttpsURLConnection)conn).setHostnameVerifier(verifier);
                    return conn;
                }
            };
        transport.setSSLSocketFactory(getSSLSocketFactory());
        return transport;
    }
}
