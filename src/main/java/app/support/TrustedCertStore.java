/*
 * Loads a password-protected BKS key store from a stream and indexes its certificates by subject.
 * containsCertificate matches on subject and public key. findIssuer returns the stored issuer only
 * if that issuer's key verifies the certificate. Load failures surface as AssertionError.
 */
package app.support;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

final class TrustedCertStore {

  final KeyStore keyStore;

  private final HashMap<Principal, X509Certificate> certsByPrincipal;

  public TrustedCertStore(InputStream keyStore, String password) {
    KeyStore store = loadKeyStore(keyStore, password);
    certsByPrincipal = indexCertificates(store);
    this.keyStore = store;
  }

  public final boolean containsCertificate(X509Certificate cert) {
    // A stored certificate with the same subject but a different public key yields false.
    X509Certificate cCert = certsByPrincipal.get(cert.getSubjectX500Principal());
    return cCert != null && cCert.getPublicKey().equals(cert.getPublicKey());
  }

  public final X509Certificate findIssuer(X509Certificate cert) {
    X509Certificate cCert = certsByPrincipal.get(cert.getIssuerX500Principal());
    // The stored certificate's subject equals cert's issuer here, so this rejects self-issued
    // certificates, which then never report themselves as their issuer.
    if (cCert == null || cCert.getSubjectX500Principal().equals(cert.getSubjectX500Principal())) {
      return null;
    }
    try {
      cert.verify(cCert.getPublicKey());
      return cCert;
    } catch (GeneralSecurityException nope) {
    }
    // Reached when verify throws, for example when the stored certificate's key did not sign cert.
    return null;
  }

  private static HashMap<Principal, X509Certificate> indexCertificates(KeyStore store) {
    try {
      HashMap<Principal, X509Certificate> result = new HashMap<Principal, X509Certificate>();
      Enumeration<String> aliases = store.aliases();
      while (aliases.hasMoreElements()) {
        X509Certificate cCert = (X509Certificate) store.getCertificate(aliases.nextElement());
        if (cCert != null) {
          // A later alias with the same subject replaces an earlier one, so one certificate per
          // subject is kept.
          result.put(cCert.getSubjectX500Principal(), cCert);
        }
      }
      return result;
    } catch (KeyStoreException e) {
      throw new AssertionError(e);
    }
  }

  private static KeyStore loadKeyStore(InputStream stream, String secret) {
    try {
      KeyStore ks = KeyStore.getInstance("BKS");
      BufferedInputStream in = new BufferedInputStream(stream);
      try {
        ks.load(in, secret.toCharArray());
      } finally {
        // The finally closes the buffered stream, and the caller's stream with it, even when
        // loading fails.
        in.close();
      }
      return ks;
    } catch (KeyStoreException e) {
      throw new AssertionError(e);
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    } catch (CertificateException e) {
      throw new AssertionError(e);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }
}
