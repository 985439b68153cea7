/*
 * Holds the whole PEM text, read once by the constructor, and serves both parts from it. getBlock
 * finds the first BEGIN marker and the first END marker of a type and MIME-decodes the base64
 * between them. getCert parses that block as a certificate; getKey pulls nine integers from the
 * key block and builds an RSA key from all but the first.
 */
package net.solnetix.seer.tbcontrol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;

/*
  Reads the PEM text a testbed hands its users: an unencrypted RSA
  private key (PKCS#1) and an X.509 certificate, in either order.
 */
class OpenSSLData {
    private String pem;

    OpenSSLData(Reader data) throws IOException {
        StringBuilder text = new StringBuilder();
        char buf[] = new char[4096];
        int len;
        while ((len = data.read(buf)) > 0)
            text.append(buf, 0, len);
        pem = text.toString();
    }

    byte[] getBlock(String type) throws IOException {
        String begin = "-----BEGIN " + type + "-----";
        int start = pem.indexOf(begin);
        int end = pem.indexOf("-----END " + type + "-----");
        // Both markers are searched from the start of the text: a missing BEGIN gives -1, and a
        // missing END, or one before BEGIN, makes end less than start, so each case throws.
        if (start < 0 || end < start)
            throw new IOException("No " + type + " in PEM data");
        return Base64.getMimeDecoder().decode(
            pem.substring(start + begin.length(), end));
    }

    public Certificate getCert()
        throws GeneralSecurityException, IOException {
        return CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(getBlock("CERTIFICATE")));
    }

    public PrivateKey getKey()
        throws GeneralSecurityException, IOException {
        /* version, modulus, publicExponent, privateExponent, prime1,
           prime2, exponent1, exponent2, coefficient */
        BigInteger v[] = ASN1Sequence.getVals(getBlock("RSA PRIVATE KEY"), 9);
        return KeyFactory.getInstance("RSA").generatePrivate(
            new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6],
                                     v[7], v[8]));
    }
}
