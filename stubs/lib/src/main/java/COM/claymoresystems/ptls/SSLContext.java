/*
 * Stand-in for the outside TLS library's SSLContext, which no package registry serves: only the
 * members that jalterix.IOService calls, handing the work on to the JDK's TLS (javax.net.ssl) and
 * reading the encrypted key file with Bouncy Castle.
 */
package COM.claymoresystems.ptls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class SSLContext {
  private KeyStore trust;
  private KeyStore keys;
  private String password;

  /**
   * Every certificate in the PEM stream becomes a trusted root.
   */
  public void loadRootCertificates(InputStream in) throws Exception {
    trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null, null);
    int i = 0;
    for(Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator(); it.hasNext(); )
      trust.setCertificateEntry("root" + i++, (Certificate)it.next());
  }

  /**
   * The PEM stream holds this side's certificate chain and its private key, encrypted with the
   * password in the OpenSSL (SSLeay) format.
   */
  public void loadEAYKeyFile(InputStream in, String password) throws Exception {
    PEMParser parser = new PEMParser(new InputStreamReader(in, "US-ASCII"));
    ArrayList chain = new ArrayList();
    PrivateKey key = null;
    for(Object o; (o = parser.readObject()) != null; ){
      if(o instanceof X509CertificateHolder)
        chain.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)o));
      else if(o instanceof PEMEncryptedKeyPair)
        o = ((PEMEncryptedKeyPair)o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
      if(o instanceof PEMKeyPair)
        key = new JcaPEMKeyConverter().getPrivateKey(((PEMKeyPair)o).getPrivateKeyInfo());
    }
    if(key == null)
      throw new IOException("no private key");
    keys = KeyStore.getInstance(KeyStore.getDefaultType());
    keys.load(null, null);
    keys.setKeyEntry("key", key, password.toCharArray(), (Certificate[])chain.toArray(new Certificate[0]));
    this.password = password;
  }

  SSLSocketFactory getSocketFactory() throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password.toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx.getSocketFactory();
  }
}
