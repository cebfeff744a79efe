// Stand-in for Facebook Conceal 1.0.1's Crypto (com.facebook.crypto), whose cipher is a native library that cannot
// load on the host JVM (isAvailable() is false there and every stream fails). The same calls, done with javax.crypto:
// AES-256/GCM under the key chain's key, a fresh 12-byte IV written (after a format byte) before the cipher text,
// and the entity's name bound in as associated data, so data encrypted for one entity does not decrypt as another.
package com.facebook.crypto;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final int FORMAT = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SharedPrefsBackedKeyChain keyChain;
    private final SystemNativeCryptoLibrary cryptoLibrary;
    private final SecureRandom random = new SecureRandom();

    /**
     * Conceal's Crypto takes any KeyChain and NativeCryptoLibrary and also offers MAC streams;
     * this stub takes only these two classes and has no MAC streams.
     */
    public Crypto(SharedPrefsBackedKeyChain keyChain, SystemNativeCryptoLibrary cryptoLibrary) {
        this.keyChain = keyChain;
        this.cryptoLibrary = cryptoLibrary;
    }

    /** Whether the cipher can be used here. */
    public boolean isAvailable() {
        try {
            cryptoLibrary.ensureCryptoLoaded();
            return true;
        } catch (CryptoInitializationException e) {
            return false;
        }
    }

    /** A stream that encrypts what is written to it into out; closing it finishes the data and closes out. */
    public OutputStream getCipherOutputStream(OutputStream out, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        // Conceal writes a version byte and a cipher id byte before the IV; this stub writes one
        // format byte, so data written by either cannot be read by the other.
        out.write(FORMAT);
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    /**
     * A stream of the plain data encrypted into in for the same entity. Data that was not written by
     * getCipherOutputStream, was changed, or was written for another entity or key fails with an IOException.
     */
    public InputStream getCipherInputStream(InputStream in, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        int format = in.read();
        if (format != FORMAT) {
            throw new IOException("Not encrypted data (format " + format + ")");
        }
        byte[] iv = new byte[IV_LENGTH];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    public byte[] decrypt(byte[] cipherText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        InputStream in = getCipherInputStream(new ByteArrayInputStream(cipherText), entity);
        ByteArrayOutputStream out = new ByteArrayOutputStream(cipherText.length);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws CryptoInitializationException, KeyChainException {
        cryptoLibrary.ensureCryptoLoaded();
        try {
            Cipher cipher = Cipher.getInstance(SystemNativeCryptoLibrary.TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
