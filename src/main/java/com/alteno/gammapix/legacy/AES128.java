package com.alteno.gammapix.legacy;

import android.util.Base64;

import com.alteno.gammapix.AutomaticErrorReporting;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128
{
	// AES-128 in ECB mode without padding; input is null padded to the block size

	/**
	 * The version 1 (v1) key.
	 */
	final private static String AES_V1_KEY = "PLACEHOLDER_KEY_";

	/**
	 * Formats and encrypts a double value.
	 * 
	 * @param value
	 *            The double value to convert to a string and encrypt.
	 * @return The formatted string in Base-64 encoding.
	 */
	static String Encrypt(double value)
	{
		try
		{
			String strToEncrypt = Double.toString(value);
			return Encrypt(strToEncrypt, true);
		}
		catch (Exception e)
		{
			AutomaticErrorReporting.reportError(e);
		}

		return "";
	}

	/**
	 * Prepends the length, pads with null characters to the block size and
	 * encrypts.
	 * 
	 * @param strToEncrypt
	 *            The string to encrypt.
	 * @param isUsingBase64
	 *            Whether the result is Base-64 encoded, otherwise the raw
	 *            bytes are returned as a string.
	 * @return The encrypted string, or null on failure.
	 */
	private static String Encrypt(String strToEncrypt, boolean isUsingBase64)
	{
		byte[] key = (AES_V1_KEY).getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		byte[] encrypted = null;
		try
		{
			// prepend length
			String lengthPrepend = Integer.toString(strToEncrypt.length()) + "|";
			strToEncrypt = lengthPrepend + strToEncrypt;

			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(nullPadString(strToEncrypt).getBytes());
		}
		catch (Exception e)
		{
			AutomaticErrorReporting.reportError(e);
		}

		if (isUsingBase64)
		{
			return encrypted != null ? new String(Base64.encode(encrypted, 0)) : null;
		}
		else
		{
			return encrypted != null ? new String(encrypted) : null;
		}
	}

	/**
	 * Pads with null characters to the block size.
	 * 
	 * @param str
	 *            The string to pad.
	 * @return The padded string.
	 */
	private static String nullPadString(String str)
	{
		int BLOCK_SIZE = 16;

		final StringBuilder builder = new StringBuilder();
		builder.append(str);

		int length = str.getBytes().length;
		int remainder = length % BLOCK_SIZE;
		if (remainder != 0)
		{
			int padAmount = BLOCK_SIZE - remainder;
			for (int i = 0; i < padAmount; i++)
			{
				builder.append('\0');
			}
		}

		return builder.toString();
	}

	/**
	 * Encrypts a string and formats it with Base-64 encoding.
	 * 
	 * @param strToEncrypt
	 *            The string to encrypt.
	 * @return The encrypted string, or an empty string for null input.
	 */
	public static String Encrypt(String strToEncrypt)
	{
		return strToEncrypt == null ? "" : Encrypt(strToEncrypt, true);
	}

	/**
	 * Decrypt a string in Base-64 encoded form.
	 * 
	 * @param strToDecrypt
	 *            The string to decrypt.
	 * @return The decrypted string, or an empty string for null input.
	 */
	public static String Decrypt(String strToDecrypt)
	{
		return strToDecrypt == null ? "" : Decrypt(strToDecrypt, true);
	}

	/**
	 * Decrypt a string and remove the prepended length.
	 * 
	 * @param strToDecrypt
	 *            The string to decrypt.
	 * @param isUsingBase64
	 *            Whether the string is in Base-64 encoded form.
	 * @return The decrypted string, or null on failure.
	 */
	private static String Decrypt(String strToDecrypt, boolean isUsingBase64)
	{
		byte[] encrypted = isUsingBase64 ? Base64.decode(strToDecrypt.getBytes(), 0) : strToDecrypt.getBytes();
		byte[] key = (AES_V1_KEY).getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		byte[] original = null;
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			original = cipher.doFinal(encrypted);
		}
		catch (Exception e)
		{
			AutomaticErrorReporting.reportError(e);
		}

		if (original != null)
		{
			strToDecrypt = new String(original);

			// get what was prepended,
			// remove it from the decrypted string
			int lengthSeperator = strToDecrypt.indexOf('|');
			if (lengthSeperator > 0)
			{
				strToDecrypt = strToDecrypt.substring(lengthSeperator + 1, Integer.parseInt(strToDecrypt.substring(0, lengthSeperator)) + lengthSeperator + 1);
			}
		}
		else
		{
			strToDecrypt = null;
		}

		return strToDecrypt;
	}

}
