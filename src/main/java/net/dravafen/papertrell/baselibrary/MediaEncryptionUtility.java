/*
 * Wraps file output and encrypted input in cipher streams from the Conceal crypto library, held as
 * instance state. To encrypt, call initEncryptionOutputStream, then write to
 * getEncryptionOutputStream. To decrypt, call initDecryptionInputStream before the read, skip and
 * available helpers, which all use the stored stream. Each init call replaces the previously
 * stored stream without closing it.
 */
package net.dravafen.papertrell.baselibrary;

import android.util.Base64;

import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaEncryptionUtility {

	
	EncryptDecryptUtils encryptDecryptUtils;
	OutputStream outputStream;
	InputStream inputStream;
	
	public MediaEncryptionUtility(EncryptDecryptUtils encryptDecryptUtils)
	{
		this.encryptDecryptUtils=encryptDecryptUtils;
	}
	
	/**
	 * Exceptions are printed and swallowed; on failure outputStream is null,
	 * so callers must check getEncryptionOutputStream.
	 */
	public void initEncryptionOutputStream(FileOutputStream outputStream) throws FileNotFoundException
	{
		// Buffering sits beneath the cipher stream, so encrypted bytes reach the file only when
		// the stream is flushed or closed.
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
		this.outputStream = null;
		try {
			// The Entity name is the Base64 text of the shared key's encoded bytes. Decryption
			// builds the same string, because reading back needs an Entity equal to the one used
			// here.
			this.outputStream =encryptDecryptUtils.crypto.getCipherOutputStream(
			        bufferedOutputStream,
			        new Entity(Base64.encodeToString(EncryptDecryptUtils.encriptedKey.getEncoded(), Base64.DEFAULT)));
		} catch (IOException e) 
		{
			e.printStackTrace();
		} catch (CryptoInitializationException e) 
		{
			e.printStackTrace();
		} catch (KeyChainException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	public OutputStream getEncryptionOutputStream()
	{
		return outputStream;
	}
	
	/**
	 * On failure inputStream is null, and the read, skip and
	 * available methods below then throw.
	 */
	public void initDecryptionInputStream(InputStream encriptedInputStream)
	{
		inputStream = null;

		try {
			inputStream=encryptDecryptUtils.crypto.getCipherInputStream(
					encriptedInputStream,
			        new Entity(Base64.encodeToString(EncryptDecryptUtils.encriptedKey.getEncoded(), Base64.DEFAULT)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptoInitializationException e) {
			e.printStackTrace();
		} catch (KeyChainException e) {
			e.printStackTrace();
		}
	}
	
	public int availableDecryptedStream() throws IOException
	{
		return inputStream.available();
	}
	
	public void skipDecryptedStream(long length) throws IOException
	{
		inputStream.skip(length);
	}
	
	public int readDecryptedStream(byte[] buffer, int offset, int length) throws IOException
	{
		// Returns fewer bytes than requested when less is ready, and -1 at end of stream, per the
		// InputStream contract.
		int decryptedBytesRead= inputStream.read(buffer, offset, length);
		
		return decryptedBytesRead;
	}
	public InputStream getDecryptedStream()
	{
		return inputStream;
	}
}
