// Stand-in for the legacy Facebook Android SDK class com.facebook.android.AsyncFacebookRunner (a
// sign-in service): runs a Graph request of the stand-in Facebook on a background thread and hands
// the answer to the listener on that thread. It never contacts the network.
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;

public class AsyncFacebookRunner {

    private final Facebook facebook;

    /**
     * The SDK's listener also has onFileNotFoundException, onMalformedURLException and
     * onFacebookError; here a MalformedURLException reaches onIOException.
     */
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), listener);
    }

    public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = facebook.request(graphPath, parameters, "GET");
                    listener.onComplete(response, null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                }
            }
        }.start();
    }
}
