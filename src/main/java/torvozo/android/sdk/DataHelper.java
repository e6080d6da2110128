package torvozo.android.sdk;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored exposure counts with a key made from the device id. AES-GCM, so text
 * decrypted with another key fails instead of giving garbage; the random IV goes in front of
 * the cipher text, all Base64 so that it fits in SharedPreferences.
 */
public class DataHelper {
	private static final int IV_LENGTH = 12;

	/**
	 * A fresh IV each call, so equal texts give different output; the output is the IV, the cipher
	 * text and a 16-byte tag.
	 */
	public static String encrypt(String text, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Gives back the text less the '*' that saveExposures puts in front of it.
	 */
	public static String decrypt(String text, String key) throws Exception {
		// The first 12 bytes are the IV; a wrong key or altered text makes doFinal throw rather
		// than return text.
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		Cipher c = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(in, IV_LENGTH));
		String plain = new String(c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		return plain.startsWith("*") ? plain.substring(1) : plain;
	}

	// a null key (no device id) is the text "null", as the request URLs have it
	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 16 bytes of the digest make an AES-128 key; the same key text always gives the
		// same key.
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
