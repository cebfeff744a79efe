/*
 * Holds player state as plain public static fields with no logic and no locking. Every component
 * reads and writes the same values directly, so a value is whatever was written last, from any
 * thread. The defaults below hold until something assigns a field: continuous play on, nothing
 * running or playing, normal speed, no sleep timer and empty folder paths.
 */
package net.dravafen.papertrell.components.mediagallery.util;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.ContentData;

/**
 * Playback state shared by the album screen (MG03), its settings, the song service, its manager
 * and the notification.
 */
public class PlayerConstants
{
    /**
     * When true (the ContinuousPlay property), the next track starts when one ends.
     */
    public static boolean CONTINUOUS_PLAY = true;
    /**
     * Starts false; nothing in this class sets it.
     */
    public static boolean SERVICE_RUNNING = false;
    /**
     * SONG_PLAYING and SONG_PAUSED are independent flags, and nothing here stops both from being
     * true at once.
     */
    public static boolean SONG_PLAYING = false;
    public static boolean SONG_PAUSED = false;
    /**
     * Set when the user paused, so losing and regaining audio focus does not resume.
     */
    public static boolean MANUALLY_PAUSED = false;

    /**
     * Sleep timer length in milliseconds (0 = off), in 15 minute steps.
     */
    public static long SLEEP_TIMER_TIME = 0;
    /**
     * Wall clock time (ms) at which the sleep timer was last set.
     */
    public static long SLEEP_TIMER_START_TIME = 0;

    /**
     * Playback speed of the album; 1x is stored as 0.99.
     */
    public static float CURRENT_PLAYBACK_SPEED = 1f;

    /**
     * Folder of the book's downloaded media, removed by "Delete all" in the settings.
     */
    public static String BOOK_MEDIA_DIR = "";
    /**
     * Table of saved positions: AlbumId, TrackId (unique), Progress (ms, -1 when finished).
     */
    public static String MG03_LAST_PLAYED = "MG03_LastPlayed";
    /**
     * Folder of the open book (ends with '/'); bundled tracks are read from here.
     */
    public static String SDCARDPath = "";
    /**
     * The book's UserData folder (ends with '/'); downloaded tracks are stored here.
     */
    public static String SDCARDPathUser = "";

    /**
     * Starts null.
     */
    public static ContentData CURRENT_SONG;
    /**
     * Index of CURRENT_SONG in SONGS_ALBUM_LIST and SONGS_LIST.
     */
    public static int SONG_NUMBER = 0;
    /**
     * The tracks next and previous move through.
     */
    public static List<ContentData> SONGS_ALBUM_LIST = new ArrayList<ContentData>();
    /**
     * The tracks of the album the art is read for; the same list as SONGS_ALBUM_LIST.
     */
    public static List<ContentData> SONGS_LIST = new ArrayList<ContentData>();

    /**
     * Skip lengths of the forward and rewind buttons, in milliseconds.
     */
    public static int forwardTime = 30000;
    /**
     * 10000 ms, so rewind steps back a third as far as forward skips ahead (30000 ms).
     */
    public static int backwardTime = 10000;
}
