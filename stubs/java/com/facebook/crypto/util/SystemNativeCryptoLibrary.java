// Stand-in for Facebook Conceal 1.0.1's SystemNativeCryptoLibrary, the loader of Conceal's native cipher library.
// Here the cipher is the platform's javax.crypto AES/GCM (see com.facebook.crypto.Crypto, stand-in); this checks
// once that it is there.
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class SystemNativeCryptoLibrary {

    public static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private boolean checked;
    private GeneralSecurityException failure;

    public synchronized void ensureCryptoLoaded() throws CryptoInitializationException {
        if (!checked) {
            try {
                Cipher.getInstance(TRANSFORMATION);
            } catch (GeneralSecurityException e) {
                failure = e;
            }
            checked = true;
        }
        if (failure != null) {
            throw new CryptoInitializationException(failure);
        }
    }
}
