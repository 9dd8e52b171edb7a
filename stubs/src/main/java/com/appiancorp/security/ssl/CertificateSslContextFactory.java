// Stand-in for the host platform's SSL-context factory: trusts the JDK's default trust store plus the
// certificates of the trust store file named by the setting host.trustStore (PKCS12 or JKS).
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

public class CertificateSslContextFactory {
  static final String TRUST_STORE_SETTING = "host.trustStore";
  static final String TRUST_STORE_PASSWORD_SETTING = "host.trustStorePassword";

  private SSLContext sslContext;

  public synchronized SSLContext getOrCreateSslContext() {
    if (sslContext == null) {
      try {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(createTrustStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        sslContext = context;
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create the SSL context", e);
      }
    }
    return sslContext;
  }

  private static KeyStore createTrustStore() throws Exception {
    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    trustStore.load(null, null);
    int n = 0;
    for (X509Certificate certificate : defaultTrustManager().getAcceptedIssuers()) {
      trustStore.setCertificateEntry("jdk-" + n++, certificate);
    }
    String path = HostSettings.get(TRUST_STORE_SETTING, null);
    if (path != null && !path.trim().isEmpty()) {
      char[] password = HostSettings.get(TRUST_STORE_PASSWORD_SETTING, "changeit").toCharArray();
      // The type (PKCS12 or JKS) is found from the file's content.
      KeyStore hostStore = KeyStore.getInstance(new File(path.trim()), password);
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
