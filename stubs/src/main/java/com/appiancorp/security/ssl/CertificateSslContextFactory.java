// Stand-in for the host platform's SSL-context factory: trusts the JDK's default trust store plus the
// certificates of the trust store file named by the setting host.trustStore (PKCS12 or JKS), read again
// when the file changes.
package com.appiancorp.security.ssl;

import com.talsatra.examplehost.HostSettings;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class CertificateSslContextFactory {
  private static final Logger LOG = Logger.getLogger(CertificateSslContextFactory.class);
  static final String TRUST_STORE_SETTING = "host.trustStore";
  static final String TRUST_STORE_PASSWORD_SETTING = "host.trustStorePassword";

  private SSLContext sslContext;
  /** The trust store file and its modification time that the context was made with. */
  private String sslContextSource;

  /** The context, made anew when the trust store file has changed (a missing file adds nothing). */
  public synchronized SSLContext getOrCreateSslContext() {
    String path = HostSettings.get(TRUST_STORE_SETTING, "").trim();
    File file = path.isEmpty() ? null : new File(path);
    String source = file == null ? "" : path + "@" + file.lastModified();
    if (sslContext == null || !source.equals(sslContextSource)) {
      try {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(createTrustStore(file));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        sslContext = context;
        sslContextSource = source;
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create the SSL context", e);
      }
    }
    return sslContext;
  }

  private static KeyStore createTrustStore(File file) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    trustStore.load(null, null);
    int n = 0;
    for (X509Certificate certificate : defaultTrustManager().getAcceptedIssuers()) {
      trustStore.setCertificateEntry("jdk-" + n++, certificate);
    }
    if (file != null && !file.isFile()) {
      LOG.warn("The trust store " + file + " (setting " + TRUST_STORE_SETTING + ") does not exist");
    } else if (file != null) {
      char[] password = HostSettings.get(TRUST_STORE_PASSWORD_SETTING, "changeit").toCharArray();
      // The type (PKCS12 or JKS) is found from the file's content.
      KeyStore hostStore = KeyStore.getInstance(file, password);
      for (String alias : Collections.list(hostStore.aliases())) {
        Certificate certificate = hostStore.getCertificate(alias);
        if (certificate != null) {
          trustStore.setCertificateEntry("host-" + alias, certificate);
        }
      }
    }
    return trustStore;
  }

  private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    for (TrustManager trustManager : factory.getTrustManagers()) {
      if (trustManager instanceof X509TrustManager) {
        return (X509TrustManager) trustManager;
      }
    }
    throw new GeneralSecurityException("The JDK has no X.509 trust manager");
  }
}
