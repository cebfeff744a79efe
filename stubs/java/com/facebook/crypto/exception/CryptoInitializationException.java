// Stand-in for Facebook Conceal 1.0.1's CryptoInitializationException: the cipher cannot be set up.
// See com.facebook.crypto.Crypto (stand-in) for why Conceal itself is not used.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
