// Stand-in for Facebook Conceal 1.0.1's SharedPrefsBackedKeyChain: the device's cipher key, made at random on first
// use and kept in the app's private prefs. See com.facebook.crypto.Crypto (stand-in) for why Conceal is not used.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;

import java.security.SecureRandom;

public class SharedPrefsBackedKeyChain {

    private static final String PREFS = "crypto";
    private static final String CIPHER_KEY = "cipher_key";
    /**
     * Conceal 1.0.1's key chain gives 16-byte keys; this stub's are 32 bytes.
     */
    private static final int KEY_LENGTH = 32;

    private final SharedPreferences prefs;

    public SharedPrefsBackedKeyChain(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Conceal's key chain also gives MAC keys and IVs and can destroy its keys; this stub only
     * gives the cipher key.
     */
    public synchronized byte[] getCipherKey() throws KeyChainException {
        String stored = prefs.getString(CIPHER_KEY, null);
        if (stored == null) {
            byte[] key = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(key);
            prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            return key;
        }
        byte[] key;
        try {
            key = Base64.decode(stored, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new KeyChainException("Stored cipher key is not Base64");
        }
        if (key.length != KEY_LENGTH) {
            throw new KeyChainException("Stored cipher key has " + key.length + " bytes");
        }
        return key;
    }
}
