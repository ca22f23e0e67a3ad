/*
 * Supplies a single AES key per process, built on first use and cached in a static field. The key
 * is stored in shared preferences, encrypted with a second AES key made from a 32-byte salt. That
 * salt joins a string derived from seedBytes with the stored user e-mail, which is first copied
 * from the first Google account if it is absent. If no stored key can be read, a new 256-bit key
 * is generated, encrypted and saved. Once a key is cached, calls return it without taking the
 * lock.
 */
package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;

import com.pixplicity.dinolib.app.DinoApplication;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyProvider
{
  private static volatile SecretKey   cachedKey = null;
  private static final byte[]  seedBytes = {82, 87, 69, -43, -46, -21, 69, -69, -4, 52, -52, 32, 26, -29, -20, -1};
  private static int   saltLength = 90;
  private static Object   lock = new Object();
	  
  @SuppressLint({"TrulyRandom"})
public static SecretKey getSecretKey()
  {
    // If key creation fails, cachedKey stays null, and the next call repeats the whole sequence.
    if (cachedKey == null) {
      synchronized (lock)
      {
        // Once stored, the e-mail is reused on later runs. If there is no account, it stays absent
        // and the salt gets an empty string in its place.
        if (!DinoApplication.getInstance().getSharedPreferences("preferences", 0).contains("user_email"))
        {
          Account[] userAccounts = AccountManager.get(DinoApplication.getInstance()).getAccountsByType("com.google");
          if (userAccounts.length > 0) {
            DinoApplication.getInstance().getSharedPreferences("preferences", 0).edit().putString("user_email", userAccounts[0].name).commit();
          }
        }
        int seedOffset = seedBytes[15] + 1;
        String preSalt = decodeString(seedOffset, seedOffset, seedBytes[15]);
        preSalt = preSalt + DinoApplication.getInstance().getSharedPreferences("preferences", 0).getString("user_email", "");
        byte[] saltBytes = new byte[32];
        byte[] salt = new byte[32];
        try
        {
          salt = preSalt.getBytes("ASCII");
        } catch (UnsupportedEncodingException uee) {
          DinoApplication.getInstance().log(null, uee);
        }
        // Stretch or cut the salt to exactly 32 bytes.
        if (salt.length == 32) {
          saltBytes = salt;
        } else if (salt.length > saltBytes.length) {
          // A longer salt keeps only its first 32 bytes.
          for (int i = 0; i < 32; i++) {
            saltBytes[i] = salt[i];
          }
        }
        else {
          // A shorter salt repeats from its start. For example, a 12-byte salt fills bytes 0-11,
          // then 12-23, then 24-31 from its first 8 bytes.
          int index = 0;
          for (int i = 0; i < 32; i++) {
            if (index == salt.length) index = 0;
            saltBytes[i] = salt[index];
            index++;
          }
        }
        SecretKey originalKey = null;
        // The 32 salt bytes are used directly as a 256-bit AES key, both to decrypt the stored key
        // and to encrypt a new one.
        SecretKeySpec passwordKeySpec = new SecretKeySpec(saltBytes, "AES");
        if (DinoApplication.getInstance().getSharedPreferences("preferences", 0).contains("key"))
        {
          String base64Key = DinoApplication.getInstance().getSharedPreferences("preferences", 0).getString("key", "");

          String originalKeyBase64;
          try {
            // Any decrypt failure is rethrown unchecked and aborts the call, rather than falling
            // through to generating a new key.
            originalKeyBase64 = AesCodec.decrypt(base64Key, passwordKeySpec);
          } catch (Throwable t) {
            throw rethrow(t);
          }
          try {
            // Must mirror the ISO-8859-1 encoding used when the key is written below.
            originalKey = new SecretKeySpec(originalKeyBase64.getBytes("ISO-8859-1"), "AES");
          } catch (UnsupportedEncodingException uee2) {
            DinoApplication.getInstance().log(new String[] {"Attempted to create original SecretKey " + originalKey + " from " + originalKeyBase64}, uee2);
          }
        }
        // Reached when no key is stored, or when the stored one could not be turned into a key
        // spec.
        if (originalKey == null)
        {
          try
          {
            SecureRandom sr = new SecureRandom();
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256, sr);
            originalKey = kg.generateKey();
            byte[] originalKeyRaw;
            try {
              // Reads the raw key bytes through a reflective getEncoded call. The catch rethrows
              // the cause, which for an invocation failure is whatever getEncoded threw.
              originalKeyRaw = (byte[])Class.forName("javax.crypto.SecretKey").getMethod("getEncoded", new Class[0]).invoke(originalKey, new Object[0]);
            } catch (Throwable t) {
              // Unwrap the failure of the reflective call.
              throw rethrow(t.getCause());
            }
            // ISO-8859-1 maps each byte to one char and back, so the stored string decodes to the
            // same key bytes when it is read later.
            String originalKeyBase64 = AesCodec.encrypt(new String(originalKeyRaw, "ISO-8859-1"), passwordKeySpec);
            DinoApplication.getInstance().getSharedPreferences("preferences", 0).edit().putString("key", originalKeyBase64).commit();
          }
          catch (Throwable e) {
            // Failures are only logged. If saving fails after generation, the new key is still
            // cached for this process but is not in preferences.
            DinoApplication.getInstance().log(new String[] {"Attempted to create SecretKey " + originalKey}, e);
          }
        }
        cachedKey = originalKey;
      }
    }
    return cachedKey;
  }

  // Builds a string from a running sum over seedBytes.
  private static String decodeString(int lengthOffset, int valueOffset, int index)
  {
    // Writes length bytes, starting at value, with each next byte adding the seed byte at the next
    // position plus one. Each unit of offset lowers both the start value and the length by two.
    // new String(bytes, 0) turns each byte into a char whose high byte is zero.
    int value = 117 - valueOffset * 2;
    int length = 13 - lengthOffset * 2;
    byte[] source = seedBytes;
    int position = index + 4;
    int count = 0;
    byte[] result = new byte[length];
    if (source == null) {
      value = value + position + 1;
    }
    while (true) {
      result[count++] = (byte) value;
      position++;
      if (count == length) {
        return new String(result, 0);
      }
      value = value + source[position] + 1;
    }
  }

  // Throws any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so the original throwable propagates unchanged, checked or not. The
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
