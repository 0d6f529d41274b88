package com.ge.med.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * DES for the password column of UserManagement: the column and the RIS clients hold the password
 * encrypted, and it is decrypted only to hand it to a PACS. The cipher text is Base64 of
 * DES/ECB/PKCS5Padding over the UTF-8 bytes of the password.
 * <p>
 * The key is shared with the RIS clients, so it is a setting: "deskey" in
 * config/encryptconf.properties under the working directory, text of at least 8 characters whose
 * first 8 bytes (UTF-8) are the DES key. It is read when the tool is created.
 * </p>
 */
public class DESEncryptTool {
	private static final Logger LOGGER = Logger.getLogger(DESEncryptTool.class);

	public static final String CONFIG_FILE = "/config/encryptconf.properties";

	public static final String KEY_PROPERTY = "deskey";

	private static final String ALGORITHM = "DES";

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private final String keyText;

	public DESEncryptTool() {
		// The path is built from the working directory, so which key is used depends on where the
		// process was started.
		keyText = PropertyUtil.getPropertyValue(System.getProperty("user.dir") + CONFIG_FILE, KEY_PROPERTY);
		// A missing key does not stop construction; every later encrypt or decrypt of a non-empty
		// text throws InvalidKeyException.
		if (keyText == null) {
			LOGGER.error("No " + KEY_PROPERTY + " in ." + CONFIG_FILE + "; passwords cannot be encrypted or decrypted.");
		}
	}

	/**
	 * A null or empty password is returned as it is.
	 */
	public String encrypt(String plainText) throws GeneralSecurityException {
		if (plainText == null || plainText.length() == 0) {
			return plainText;
		}
		// Cipher objects keep state and are not thread-safe, so each call makes its own.
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * A null or empty value is returned as it is.
	 * 
	 * @throws GeneralSecurityException
	 *             also when the text is not Base64 or was not encrypted with this key
	 */
	public String decrypt(String encryptedText) throws GeneralSecurityException {
		if (encryptedText == null || encryptedText.length() == 0) {
			return encryptedText;
		}
		byte[] encrypted;
		try {
			// Trimmed first because blanks or a line break around the text make the Base64 decoder
			// reject it.
			encrypted = Base64.getDecoder().decode(encryptedText.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted password: " + e.getMessage(), e);
		}
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
		// A wrong key most often fails the padding check here with BadPaddingException, a
		// GeneralSecurityException.
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private Cipher createCipher(int mode) throws GeneralSecurityException {
		if (keyText == null) {
			throw new InvalidKeyException("No " + KEY_PROPERTY + " set in ." + CONFIG_FILE);
		}
		byte[] keyBytes = keyText.getBytes(StandardCharsets.UTF_8);
		// Only the first 8 bytes are used, so key texts that share them are the same key. 4
		// Chinese characters are 12 UTF-8 bytes and pass.
		if (keyBytes.length < DESKeySpec.DES_KEY_LEN) {
			throw new InvalidKeyException(KEY_PROPERTY + " in ." + CONFIG_FILE + " is shorter than "
					+ DESKeySpec.DES_KEY_LEN + " bytes");
		}
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}
}
