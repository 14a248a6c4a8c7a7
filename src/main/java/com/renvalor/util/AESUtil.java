package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the ids in e-mailed links: the key is the first 16 bytes of the SHA-256 of the secret,
 * and the cipher text travels as Base64.
 */
public class AESUtil {

	public static String encrypt(String text, String secret) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, secret).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String cipherText, String secret) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, secret).doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String secret) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
