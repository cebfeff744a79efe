/*
 * Wraps a single public, mutable URL string so a list row can carry its avatar address as one
 * object.
 */
package net.dravafen.papertrell.sociallayer;

/**
 * The image address a list row loads for a user's avatar (a web URL, or the default avatar).
 */
public class AdapterImageURl {

    public String url;

    public AdapterImageURl(String url) {
        this.url = url;
    }
}
