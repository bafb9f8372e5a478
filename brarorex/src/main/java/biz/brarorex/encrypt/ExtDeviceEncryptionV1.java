/*
 * Protects credentials sent to the server. Both sides derive the same key from the session ID and
 * the device ID: the SHA-256 digest of the two, as UTF-8, with a zero byte between them. A value is
 * encrypted as UTF-8 with AES in GCM mode under a fresh random 12-byte IV, and the IV followed by
 * the cipher text and its tag is returned as Base64 text. Decrypting with another key, or text that
 * was altered, fails the tag check and throws IllegalArgumentException, so it never gives back a
 * plain text.
 */
package biz.brarorex.encrypt;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ExtDeviceEncryptionV1 {
	
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private ExtDeviceEncryptionV1() {
	}
	
	public static byte[] generateKey(String sessionId, String deviceId) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(EncryptionUtils.convertToUTF8(sessionId));
			digest.update((byte) 0);
			digest.update(EncryptionUtils.convertToUTF8(deviceId));
			return digest.digest();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 not available", e);
		}
	}
	
	public static String encrypt(byte[] key, String plainText) {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		try {
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(EncryptionUtils.convertToUTF8(plainText));
			byte[] out = new byte[IV_LENGTH + cipherText.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
			return new String(Base64.encode(out));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot encrypt: " + e.getMessage(), e);
		}
	}
	
	public static String decrypt(byte[] key, String encrypted) {
		byte[] in = Base64.decode(encrypted.toCharArray());
		if (in.length < IV_LENGTH) {
			throw new IllegalArgumentException("Encrypted value too short");
		}
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, iv, 0, IV_LENGTH);
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return EncryptionUtils.convertFromUTF8(plain);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt: " + e.getMessage(), e);
		}
	}
	
	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
	
}
