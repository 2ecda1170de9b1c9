// Stand-in for the crypto library's CrypterUtil: AES-256-GCM, base64 of IV and ciphertext, key = SHA-256 of the file named by CRYPTER_KEY_FILE.
package com.huawei.hadoop.security.crypter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.wcc.framework.AppRuntimeException;

public final class CrypterUtil
{
    public static final String KEY_FILE_VARIABLE = "CRYPTER_KEY_FILE";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private CrypterUtil()
    {
    }

    public static String decrypt(String encrypted)
    {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            throw new AppRuntimeException("Cannot decrypt the given text", e);
        }
    }

    public static void main(String[] args)
            throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(args[0].getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        System.out.println(Base64.getEncoder().encodeToString(data));
    }

    private static SecretKeySpec key()
            throws Exception
    {
        String keyFile = System.getenv(KEY_FILE_VARIABLE);
        if (keyFile == null) {
            throw new GeneralSecurityException(KEY_FILE_VARIABLE + " is not set");
        }
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(keyFile))), "AES");
    }
}
