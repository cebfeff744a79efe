// Stand-in for Facebook Conceal 1.0.1's KeyChainException: the key chain cannot give a usable key.
// See com.facebook.crypto.Crypto (stand-in) for why Conceal itself is not used.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {

    public KeyChainException(String message) {
        super(message);
    }
}
