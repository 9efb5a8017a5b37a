package com.dorvevik.uploader.configuration.encryption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.net.util.Base64;

public class ProtectedRecord {

    private static final String ALGORITHM = "PBEWithMD5AndDES";

    /**
     * Encrypt
     *
     * @param property String
     * @param salt String
     * @return String
     * @throws GeneralSecurityException GeneralSecurityException
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public static String encrypt(String property, String salt) throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(salt()));
        Cipher pbeCipher = Cipher.getInstance(ALGORITHM);
        pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(
                getSalt(salt), 20));
        return base64Encode(pbeCipher.doFinal(property.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypt
     *
     * @param property String
     * @param salt String
     * @return String
     * @throws GeneralSecurityException GeneralSecurityException
     * @throws IOException IOException
     */
    public static String decrypt(String property, String salt) throws GeneralSecurityException, IOException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(salt()));
        Cipher pbeCipher = Cipher.getInstance(ALGORITHM);
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
                getSalt(salt), 20));
        return new String(pbeCipher.doFinal(base64Decode(property)),StandardCharsets.UTF_8);
    }

    /**
     * If pass string key length is bellow 8 solid string appends, for unicity, with some special chars
     *
     * @param salt String
     * @return byte[]
     */
    private static byte[] getSalt(String salt){
        for (int i = salt.length(); i < 8; i++) {
            salt += salt()[i];
        }
        return salt.getBytes();
    }

    /**
     * Key generator
     *
     * @return char[]
     */
    @Deprecated
    private static char[] salt(){
        return "ljk@sSs.dla5kfjhs!a1-ld;fjh".toCharArray();
    }

    /**
     * Base 64 encode
     *
     * @param bytes byte[]
     * @return String
     */
    public static String base64Encode(byte[] bytes) {
        return new String(Base64.encodeBase64(bytes));
    }

    /**
     * Base 64 decode
     *
     * @param property String
     * @return byte[]
     */
    public static byte[] base64Decode(String property) throws IOException {
        return Base64.decodeBase64(property);
    }
}
