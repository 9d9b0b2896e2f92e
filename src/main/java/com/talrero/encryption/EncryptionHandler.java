/*
 * Encrypts or decrypts one string with AES, using a key read from shared preferences. The
 * constructor stores the input and loads the key, failing early if it is empty. Each get method
 * then builds a fresh Cipher in its mode. Encryption yields chunked Base64 text, and decryption
 * expects Base64 input.
 */
package com.talrero.encryption;

import android.content.Context;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptionHandler
{
	private String enc_dec_data;
	private String encryption_key;
	
	public EncryptionHandler(Context context, String enc_dec_data) throws EncryptionException
	{
		try 
		{
			this.enc_dec_data = enc_dec_data;
			this.encryption_key = new PreferencesHandler(context).getSharedPreferenceValue(PreferencesHandler.ENCRYPTION_KEY);
			
			if(Utilities.isNullOrEmpty(encryption_key))
				throw new Exception("Encryption key not configured. Please configure.");
		} 
		catch (Exception e) 
		{
			// Concatenating with "" turns a null message into the text "null".
			throw new EncryptionException(""+e.getMessage());
		}
	}
	
	public String getEncryptedString() throws EncryptionException
	{
		try 
		{
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
			// Both directions use the platform default charset for the text, so round trips match
			// on one platform.
			final byte[] encryptedBytes = cipher.doFinal(enc_dec_data.getBytes());
			return new String(Base64.encodeBase64Chunked(encryptedBytes));
		} 
		catch (Exception e) 
		{
			throw new EncryptionException(""+e.getMessage());
		}
	}
	
	public String getDecryptedString() throws EncryptionException
	{
		try 
		{
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
			final byte[] plainBytes = cipher.doFinal(Base64.decodeBase64(enc_dec_data.getBytes()));
			return new String(plainBytes);			
		} 
		catch (Exception e) 
		{
			throw new EncryptionException(""+e.getMessage());
		}
	}

	private Cipher getCipher(int cipherMode) throws Exception
	{
		final String encryptionAlgorithm = "AES";
		// Key length sets the AES variant: 16 ASCII characters give 16 bytes (AES-128), while
		// lengths other than 16, 24 or 32 bytes make init fail.
		SecretKeySpec keySpecification = new SecretKeySpec(encryption_key.getBytes("UTF-8"), encryptionAlgorithm);
		Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
		cipher.init(cipherMode, keySpecification);
		return cipher;
	}
	
	/**
	 * Being non-static, each exception needs an enclosing EncryptionHandler instance.
	 */
	public class EncryptionException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public EncryptionException() {}

		public EncryptionException(String excepMessage)
		{
			super(excepMessage);
		}
	}
}
