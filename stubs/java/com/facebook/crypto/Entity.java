// Stand-in for Facebook Conceal 1.0.1's Entity (com.facebook.crypto): the name that encrypted data is bound to.
// See Crypto (stand-in) for why Conceal itself is not used.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {

    private final byte[] bytes;

    public Entity(String name) {
        // Conceal's Entity encodes the name as UTF-16, not UTF-8.
        this.bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    byte[] getBytes() {
        return bytes;
    }
}
