// Stand-in for the host platform's document-extraction encryption service: AES-GCM with a key derived
// (SHA-256) from the setting host.encryptionKey; an encrypted value is Base64 of the random IV and the
// ciphertext, typed as encrypted text.
package com.appiancorp.documentextraction.encryption;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.talsatra.examplehost.HostSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class DocumentExtractionEncryptionService {
  private static final Logger LOG = Logger.getLogger(DocumentExtractionEncryptionService.class);
  static final String KEY_SETTING = "host.encryptionKey";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  private final SecureRandom random = new SecureRandom();
  private final SecretKeySpec key;

  public DocumentExtractionEncryptionService() {
    String secret = HostSettings.get(KEY_SETTING, null);
    byte[] keyBytes;
    if (secret == null || secret.isEmpty()) {
      // Without a configured key, values encrypted in this run can be decrypted only in this run.
      LOG.warn("No " + KEY_SETTING + " setting; using a random encryption key for this run");
      keyBytes = new byte[32];
      random.nextBytes(keyBytes);
    } else {
      try {
        keyBytes = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
    key = new SecretKeySpec(keyBytes, "AES");
  }

  public TypedValue encrypt(String plainText) {
    if (plainText == null) {
      return new TypedValue(TalsatraTypeLong.ENCRYPTED_TEXT, null);
    }
    try {
      byte[] iv = new byte[IV_BYTES];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      byte[] out = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
      return new TypedValue(TalsatraTypeLong.ENCRYPTED_TEXT, Base64.getEncoder().encodeToString(out));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot encrypt the value", e);
    }
  }

  public String decrypt(TypedValue encrypted) {
    if (encrypted == null || encrypted.getValue() == null) {
      return null;
    }
    if (!TalsatraTypeLong.ENCRYPTED_TEXT.equals(encrypted.getInstanceType())) {
      throw new IllegalArgumentException("Not an encrypted value: " + encrypted.getInstanceType());
    }
    try {
      byte[] in = Base64.getDecoder().decode((String) encrypted.getValue());
      if (in.length < IV_BYTES + TAG_BITS / 8) {
        throw new IllegalArgumentException("Too short for an encrypted value");
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
      byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
      return new String(plain, StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Cannot decrypt the value (wrong key or damaged value)", e);
    }
  }
}
