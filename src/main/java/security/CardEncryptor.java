/*
 * Turns a Base64 public key into an RSA PublicKey once, then encrypts strings with it. KeyProvider
 * holds the raw key string, builds a new encryptor on each call and turns key errors into
 * IllegalStateException.
 */
package security;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts card data for the payment server with the RSA public key the service configuration
 * gives (Base64 of its X.509 encoding): RSA with PKCS#1 padding, the result in Base64.
 */
public class CardEncryptor {
    private final PublicKey key;

    public CardEncryptor(String base64Key) throws GeneralSecurityException {
        // Base64.decode throws IllegalArgumentException on bad input, and getEncryptor catches it.
        byte[] encoded = Base64.decode(base64Key, Base64.DEFAULT);
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public String encrypt(String text) {
        try {
            // A new Cipher is made on each call because a Cipher object keeps state between uses.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS#1 padding, the UTF-8 text may be at most the key size in bytes minus 11.
            // Longer text fails in doFinal and ends in the exception below.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // card data is never sent unencrypted once a key is set
            throw new IllegalStateException("Card data could not be encrypted", e);
        }
    }

    /**
     * Hands out the encryptor for the service's key, or null when the service sets no key.
     */
    public static class KeyProvider {
        private final String key;

        public KeyProvider(String key) {
            this.key = key;
        }

        public CardEncryptor getEncryptor() {
            // A null or empty key means no encryption: the caller gets null and must handle it.
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            try {
                return new CardEncryptor(key);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Invalid card encryption key", e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("Invalid card encryption key", e);
            }
        }
    }
}
