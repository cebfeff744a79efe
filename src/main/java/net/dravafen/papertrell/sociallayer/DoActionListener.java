/*
 * Three callbacks, one per action; only the comment callback reports success or failure.
 */
package net.dravafen.papertrell.sociallayer;

/**
 * Told by DoActionAsynch when the like, love or comment it ran has finished.
 */
public interface DoActionListener {

    void onLikePostExecute();

    void onLovePostExecute();

    void onCommentPosted(boolean success);
}
