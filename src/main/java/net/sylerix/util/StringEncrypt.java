/*
 * Offers two string transforms: a one-way SHA-1 digest returned as Base64, and a reversible XOR
 * with a repeating key wrapped in Base64. encrypt XORs each character and then encodes. decrypt
 * decodes first and then applies the same XOR. XOR with the same key character undoes itself, so
 * decrypt reverses encrypt.
 */
package net.sylerix.util;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringEncrypt
{
	/**
	 * Shared by encrypt and decrypt, so changing it stops earlier output from decrypting.
	 */
	private static final String mEncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

	public static String obfuscate(String inputString)
	{
		// Null or empty input gives an empty string, not a digest.
		if (inputString == null || inputString.length() == 0)
		{
			return "";
		}

		byte inputBuffer[] = new byte[inputString.length()];
		inputBuffer = inputString.getBytes();
		MessageDigest doubleSHA1 = null;
		try
		{
			doubleSHA1 = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			return inputString;
		}
		doubleSHA1.reset();
		doubleSHA1.update(inputBuffer);
		byte data[] = doubleSHA1.digest();

		String tempString = null;
		try
		{
			// Turns the 20 digest bytes into characters for the string-based Base64 encoder.
			tempString = new String(data,"Cp1252"); 
		}
		catch (UnsupportedEncodingException x)
		{
			System.out.println("ERROR: net.sylerix.util.StringEncrypt.obfuscate() charset \"Cp1252\" not supported!");             
		}
    
		return Base64Encoder.encode(tempString);
	}

	public static String encrypt(String strInput)
	{
		// nothing to encrypt there
		//
		if (strInput.equals(""))
			return strInput;

		// encrypt the data with the repeating key
		//
		int len1 = strInput.length();
		StringBuffer strEnc = new StringBuffer(strInput); 

		int jj=0, key_size = mEncryptionKey.length();
		// The key index wraps to zero at the key's length: with a 3-character key, input
		// characters 0 to 4 use key characters 0, 1, 2, 0, 1.
		for(int ii = 0; ii < len1; ii++)
		{
			strEnc.setCharAt(ii, (char)(strInput.charAt(ii) ^ mEncryptionKey.charAt(jj++)));
			if (jj == key_size)
				jj=0;
		}

		return Base64Encoder.encode(new String(strEnc));
	}

	public static String decrypt(String strInput)
	{
		// decode the base 64 string
		//
		String strOutput  = Base64Decoder.decode(strInput);

		// nothing to decrypt there
		//
		if (strOutput.equals(""))
			return strOutput;

		// decrypt the data with the repeating key
		//
		int len1 = strOutput.length();
		StringBuffer strOut = new StringBuffer(strOutput); 

		int jj=0, key_size = mEncryptionKey.length();
		// Same cycling XOR as encrypt, so each character returns to its original value.
		for(int ii = 0; ii < len1; ii++)
		{
			strOut.setCharAt(ii, (char)(strOutput.charAt(ii) ^ mEncryptionKey.charAt(jj++)));
			if (jj == key_size)
				jj=0;
		}

		return new String(strOut);
	}
}
