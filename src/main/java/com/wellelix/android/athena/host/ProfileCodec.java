/*
 * Turns a scanned enrollment code into key/value pairs: decrypt first unwraps a protected profile
 * with the user's passcode, then parseEnrollment splits the plain text. Both methods are static
 * and keep no state, and the private constructor prevents instances.
 */
package com.wellelix.android.athena.host;

import android.net.Uri;
import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enrollment profiles, as a QR code carries them. A profile is key=value pairs separated by '&'
 * or line breaks, %-escaped where needed: "T" is the server address, "V-name" a hidden value sent
 * as "name". A protected profile is "SECURE:" + Base64(salt[16] iv[12] ciphertext): the plain
 * profile in AES/GCM/NoPadding (128-bit tag) under a 128-bit key made from the passcode by
 * PBKDF2WithHmacSHA256 with that salt and 10000 rounds.
 */
final class ProfileCodec {

  private ProfileCodec() {
  }

  /**
   * Never null: a plain profile, or any code without a passcode, comes back unchanged, and so does
   * a protected one whose passcode is wrong, so it still starts with "SECURE:".
   */
  static String decrypt(String code, String passcode) {
    if (passcode == null || !code.startsWith("SECURE:")) return code;
    try {
      // Offsets follow the layout: bytes 0 to 15 are the salt, bytes 16 to 27 the IV, and
      // everything from byte 28 on is ciphertext with the tag at its end.
      byte[] data = Base64.decode(code.substring(7), Base64.DEFAULT);
      byte[] salt = new byte[16];
      System.arraycopy(data, 0, salt, 0, 16);
      // The derivation asks for 128 bits, so the key is 16 bytes and the cipher runs as AES-128.
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, 10000, 128)).getEncoded();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
      // A wrong passcode fails the tag check inside doFinal, and decoded data too short for salt
      // and IV also throws; both cases land in the catch and return the code untouched.
      return new String(cipher.doFinal(data, 28, data.length - 28), "UTF-8");
    } catch (Exception e) {
      return code;
    }
  }

  /**
   * The profile's pairs in order; parts without '=' are left out.
   */
  static Map<String, String> parseEnrollment(String profile) {
    Map<String, String> values = new LinkedHashMap<String, String>();
    // Runs of &, CR and LF count as one separator, so blank lines or "&&" yield no empty parts. A
    // repeated key overwrites its value but keeps its first position in the map.
    for (String pair : profile.split("[&\r\n]+")) {
      int pos = pair.indexOf('=');
      // Because pos > 0 is required, a part with an empty key such as "=x" is dropped. The split
      // is at the first '=', so "a=b=c" maps a to "b=c", and both sides are %-decoded only after
      // splitting.
      if (pos > 0) values.put(Uri.decode(pair.substring(0, pos)), Uri.decode(pair.substring(pos + 1)));
    }
    return values;
  }
}
