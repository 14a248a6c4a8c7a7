package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for the ids in e-mailed links: the key is the first 16 bytes of the SHA-256 of the secret,
 * each text gets a random 12-byte IV, and IV plus cipher text (with its tag) travel as Base64.
 */
public class AESUtil {

	private static final int IV_LENGTH = 12;

	public static String encrypt(String text, String secret) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] ivAndCipherText = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
		System.arraycopy(cipherText, 0, ivAndCipherText, IV_LENGTH, cipherText.length);
		return Base64.getEncoder().encodeToString(ivAndCipherText);
	}

	public static String decrypt(String cipherText, String secret) throws Exception {
		byte[] ivAndCipherText = Base64.getDecoder().decode(cipherText.trim());
		return new String(cipher(Cipher.DECRYPT_MODE, secret, Arrays.copyOf(ivAndCipherText, IV_LENGTH))
				.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String secret, byte[] iv) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
