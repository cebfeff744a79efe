/*
 * Keeps at most two players in static fields that every caller shares. Lookups prefer the full
 * screen copy, and completeAll completes both players, clears them and releases the shared media
 * player.
 */
package net.dravafen.papertrell.components.mediagallery.vidplayer;

/**
 * The players that own the shared media player: the first floor is the player in the page (or a
 * full screen player opened on its own), the second floor a full screen copy of the first.
 */
public class JZVideoPlayerManager {

    /**
     * Null means no player holds this floor. The setters overwrite it without completing the
     * previous player.
     */
    private static JZVideoPlayer FIRST_FLOOR_JZVD;
    private static JZVideoPlayer SECOND_FLOOR_JZVD;

    public static JZVideoPlayer getFirstFloor() {
        return FIRST_FLOOR_JZVD;
    }

    public static void setFirstFloor(JZVideoPlayer player) {
        FIRST_FLOOR_JZVD = player;
    }

    public static JZVideoPlayer getSecondFloor() {
        return SECOND_FLOOR_JZVD;
    }

    public static void setSecondFloor(JZVideoPlayer player) {
        SECOND_FLOOR_JZVD = player;
    }

    /**
     * The player the media events go to: the full screen copy while it is open.
     */
    public static JZVideoPlayer getCurrentJzvd() {
        // When both floors are set, the second floor wins. When neither is set, this returns null.
        return SECOND_FLOOR_JZVD != null ? SECOND_FLOOR_JZVD : FIRST_FLOOR_JZVD;
    }

    /**
     * Ends playback: both players go back to their normal state and the media player is
     * released.
     */
    public static void completeAll() {
        // The copy is completed before the player it copies. Nulling each field leaves
        // getCurrentJzvd returning null afterwards.
        if (SECOND_FLOOR_JZVD != null) {
            SECOND_FLOOR_JZVD.onCompletion();
            SECOND_FLOOR_JZVD = null;
        }
        if (FIRST_FLOOR_JZVD != null) {
            FIRST_FLOOR_JZVD.onCompletion();
            FIRST_FLOOR_JZVD = null;
        }
        // This runs even when both floors were already null.
        JZMediaManager.instance().releaseMediaPlayer();
    }
}
