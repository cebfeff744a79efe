/*
 * Holds only a callback interface, with no list or adapter code. Implementers get the ResolveInfo
 * of the picked target on a click and report whether they handled a long click.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.pm.ResolveInfo;

/**
 * Share targets are listed as the activities that can receive a share intent. Only the callback of
 * this list is in use: the detail screen implements it to send the title to the chosen activity.
 */
public class ShareListAdaptter {

    /**
     * Told which share target was picked.
     */
    public interface OnActivityInteractionListener {

        void onActivityClicked(ResolveInfo resolveInfo);

        /**
         * Returns true when the long click was handled.
         */
        boolean onActivityLongClicked(ResolveInfo resolveInfo);
    }
}
