/*
 * A single-method callback with one flag; implementers decide what to show when the flag is false.
 */
package net.dravafen.papertrell.interfaces;

/**
 * Told when GetStoreShelfSettingsAsync has finished; isResponseValid is false when the server
 * gave no usable shelf settings.
 */
public interface GetShelfSettingsListener {
    void onShelfSettingsRetrieved(boolean isResponseValid);
}
