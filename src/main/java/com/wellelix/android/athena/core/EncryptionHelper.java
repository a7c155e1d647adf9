/*
 * Encrypts and decrypts byte arrays and streams with a password-based cipher whose key is derived
 * once from the app's package name (the password) and a salt parsed from the device's Android ID.
 * getInstance builds the single shared instance on its first call, and the constructor derives the
 * key at that point. Every encrypt or decrypt call then creates a fresh Cipher from that one key.
 * Data therefore reads back only when the same package name and Android ID produce the same key
 * that wrote it.
 */
package com.wellelix.android.athena.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptionHelper
{

    /**
     * Created on the first getInstance call; the Context passed to later calls is not used.
     */
    private static EncryptionHelper instance = null;

    /**
     * Set once by the constructor and shared by every cipher this instance creates.
     */
    SecretKey key = null;


    private EncryptionHelper(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException();
        }

        // Only the package name and content resolver are read from the context; the context itself
        // is not kept.
        context = context.getApplicationContext();
        try
        {
            SecretKeyFactory factory =
                SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            // Password, 8-byte salt and an iteration count of 10 together fix the key; changing
            // any of them stops earlier output from decrypting.
            key = factory.generateSecret(new PBEKeySpec(
                getPassword(context), getSalt(context), 10));
        }
        catch (Exception e) { }
    }


    /**
     * Synchronized so that two threads making the first call at the same time still produce only
     * one instance.
     */
    public static synchronized EncryptionHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new EncryptionHelper(context);
        }
        return instance;
    }


    private Cipher createDecryptCipher()
    {
        Cipher cipher = null;
        try
        {
            cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        catch (Exception e)
        {
            cipher = null;
        }
        return cipher;
    }


    private Cipher createEncryptCipher()
    {
        Cipher cipher = null;
        try
        {
            cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        catch (Exception e)
        {
            cipher = null;
        }
        return cipher;
    }


    private char[] getPassword(Context context)
    {
        String applicationId = null;
        if (context != null)
        {
            applicationId = context.getPackageName();
        }
        // A fixed password is used when the package name is missing or empty.
        if (applicationId == null || applicationId.length() == 0)
        {
            applicationId = "SECRET";
        }

        return applicationId.toCharArray();
    }


    private byte[] getSalt(Context context)
    {
        String deviceId = null;
        if (context != null)
        {
            ContentResolver resolver = context.getContentResolver();
            deviceId = Settings.Secure.getString(resolver,
                Settings.Secure.ANDROID_ID);
        }
        // A fixed fallback string takes the place of a missing or empty Android ID.
        if (deviceId == null || deviceId.length() == 0)
        {
            deviceId = "deadbeef4badcafe";
        }

        // Each salt byte comes from one pair of hex digits; for an ID starting "0f3a", byte 0 is
        // 0x0F and byte 1 is 0x3A.
        byte[] salt = new byte[8];
        for (int n = 0; n < 8; n++)
        {
            salt[n] = 0;
            // A pair is read only when both of its characters exist, so a 4-character ID fills
            // bytes 0 and 1 and leaves the other six at zero.
            if ((n * 2 + 1) < deviceId.length())
            {
                int hi = Character.digit(deviceId.charAt(n * 2), 16);
                int lo = Character.digit(deviceId.charAt(n * 2 + 1), 16);
                // A pair containing a non-hex character leaves that byte at zero.
                if (hi >= 0 && lo >= 0)
                {
                    salt[n] = (byte)((hi << 4) | lo);
                }
            }
        }
        return salt;
    }


    public InputStream decryptStream(InputStream input)
    {
        try
        {
            // A null stream is passed back unchanged.
            if (input != null)
            {
                input = new CipherInputStream(input, createDecryptCipher());
            }
        }
        catch (Exception e) { }
        return input;
    }


    public OutputStream encryptStream(OutputStream output)
    {
        try
        {
            if (output != null)
            {
                output = new CipherOutputStream(output, createEncryptCipher());
            }
        }
        catch (Exception e) { }
        return output;
    }


    /**
     * Runs the whole array through a new decrypting cipher in one doFinal call and returns null if
     * that throws, for example on corrupt input.
     */
    public byte[] decrypt(byte[] input)
    {
        try
        {
            if (input != null)
            {
                input = createDecryptCipher().doFinal(input);
            }
        }
        catch (Exception e) { input = null; }
        return input;
    }


    public byte[] encrypt(byte[] input)
    {
        try
        {
            if (input != null)
            {
                input = createEncryptCipher().doFinal(input);
            }
        }
        catch (Exception e) { }
        return input;
    }

}
