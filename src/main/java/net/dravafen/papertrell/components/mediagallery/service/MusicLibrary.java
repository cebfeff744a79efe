package net.dravafen.papertrell.components.mediagallery.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

class MusicLibrary {

    /**
     * Keyed by media id (the file name) in String order, which is the order getNextSong and
     * getPreviousSong walk; static, so entries from earlier scans remain.
     */
    private static final TreeMap<String, MediaMetadataCompat> music = new TreeMap<>();

    /**
     * Media id to drawable resource id; getAlbumRes falls back to 0 for an id with no entry.
     */
    private static final HashMap<String, Integer> albumRes = new HashMap<>();

    private static final HashMap<String, Uri> musicUri = new HashMap<>();

    private Context mContext;
    /**
     * Title folder names in scan order; filled only by createAudioBooksList, which the constructor
     * runs before getMediaItems can read it.
     */
    private ArrayList<String> availableTitles;

    public MusicLibrary(Context context) {
        mContext = context;
        createAudioBooksList();
    }

    public String getRoot() {
        return "papertrell";
    }

    public Uri getMusicUri(String mediaId) {
        return musicUri.containsKey(mediaId) ? musicUri.get(mediaId) : null;
    }

    private int getAlbumRes(String mediaId) {
        return albumRes.containsKey(mediaId) ? albumRes.get(mediaId) : 0;
    }

    public Bitmap getAlbumBitmap(Context context, String mediaId) {
        return BitmapFactory.decodeResource(
                context.getResources(), getAlbumRes(mediaId));
    }

    /**
     * With the root id, returns one browsable item per scanned title folder. Any other id is
     * treated as a title, and every entry whose title equals it, ignoring case, is returned as
     * playable in key order. For example, "Part1" returns the files scanned from a folder named
     * Part1. An unknown id yields an empty list.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems(String parentID) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();


        if (parentID.equalsIgnoreCase(getRoot())) {

            for (String title : availableTitles) {
                MediaBrowserCompat.MediaItem mediaItem = generateDirsByTitle(title);
                result.add(mediaItem);
            }

        } else {
            for (MediaMetadataCompat metaData : music.values()) {

                String titleFilter = (String) metaData.getDescription().getTitle();
                if (parentID.equalsIgnoreCase(titleFilter)) {
                    result.add(new MediaBrowserCompat.MediaItem(metaData.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }

            }
        }
        return result;
    }

    /**
     * The media id and the title are both the folder name, so this id comes back as parentID when
     * the browser opens the node.
     */
    private MediaBrowserCompat.MediaItem generateDirsByTitle(String title) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(title)
                .setTitle(title);

        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * lowerKey gives the nearest smaller id; when there is none the first key is returned, and an
     * empty library throws from firstKey.
     */
    public String getPreviousSong(String mediaId) {
        String result = music.lowerKey(mediaId);
        return  (result == null) ? music.firstKey() : result;
    }

    /**
     * Wraps past the last id: with keys a, b and c, the song after c is a.
     */
    public String getNextSong(String mediaId) {
        String result = music.higherKey(mediaId);
        return  (result == null) ? music.firstKey() : result;
    }

    /**
     * mediaId must be a key in music, otherwise copy is null and the getString calls throw; album
     * art is decoded again on every call.
     */
    public MediaMetadataCompat getMetadata(Context context, String mediaId) {
         MediaMetadataCompat copy = music.get(mediaId);
        Bitmap albumArt = getAlbumBitmap(context, mediaId);
        // Since MediaMetadataCompat is immutable, we need to create a copy to set the album art.
        // We don't set it initially on all items so that they don't take unnecessary memory.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        for (String key : new String[]{
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                MediaMetadataCompat.METADATA_KEY_ALBUM,
                MediaMetadataCompat.METADATA_KEY_ARTIST,
                MediaMetadataCompat.METADATA_KEY_GENRE,
                MediaMetadataCompat.METADATA_KEY_TITLE
        }) {
            builder.putString(key, copy.getString(key));
        }
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                copy.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        builder.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, copy.getString(MediaMetadataCompat.METADATA_KEY_COMPILATION));
        return builder.build();
    }

    /**
     * Every subfolder of a book's UserData/Media folder becomes a title, and every file inside it
     * becomes one entry; a title is listed even if none of its files load.
     */
    private void createAudioBooksList() {
        // When empty, the base directory is read from the "baseDirectory" preference and cached
        // back into the static field.
        if(TextUtils.isEmpty(PapyrusConst.PAPYRUS_BASE_DIRECTORY))
            PapyrusConst.PAPYRUS_BASE_DIRECTORY = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE).getString("baseDirectory", "");

        File basedir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY);
        try {
            availableTitles = new ArrayList<>();
            if (basedir.listFiles().length > 0) {

                // loop through each book title
                for (File dir : basedir.listFiles()) {

                    if (dir.isDirectory()) {
                        String dirName = dir.getName();

                        // join media folder path
                        File titleMediaDir = new File(basedir, "/" + dirName + "/UserData/Media/");

                        // loop through media files folder contents
                        File[] titleDirs = titleMediaDir.listFiles();
                        // Books without a UserData/Media folder give null here and are skipped.
                        if (titleDirs == null) continue;
                        for (File titleDir : titleDirs) {
                            if (titleDir.isDirectory()) {
                                String titleDirName = titleDir.getName();
                                availableTitles.add(titleDirName);

                                // loop through directory within media directory
                                for (File fileInternal : titleDir.listFiles()) {
                                    if (fileInternal.isFile()) {
                                        String filename = fileInternal.getName();

                                        // A file the retriever cannot read, or one with no
                                        // duration, is left out without stopping the scan.
                                        try {
                                        // Id and artist are the file name and title is the folder
                                        // name, so Part1/ch1.mp3 gives id "ch1.mp3" and title
                                        // "Part1". Two folders holding the same file name share
                                        // one key, and the later file replaces the earlier one.
                                        createMediaMetadata(filename,
                                                            titleDirName,
                                                            filename,
                                                            "", "", 0,
                                                            0, 0, "",
                                                            false,
                                                            Uri.parse(fileInternal.getPath()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any other failure ends the whole scan, keeping the entries added so far.
            e.printStackTrace();
        }
    }

    private void createMediaMetadata(String id, String title, String artist, String album, String genre,
                                     long duration, int res, int trackNo, String iconUrl,
                                     boolean allowDownload, Uri mediaUri) throws IOException {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(mContext,mediaUri);

        // Reads duration from the file itself; a missing duration makes parseLong throw, which
        // skips this file. A throw here also skips release.
        long duration2 = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        metaRetriever.release();

        // With allowDownload false, "1" is stored under COMPILATION, and getMetadata copies it
        // through.
        music.put(id, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration2)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, allowDownload ? "0" : "1")
                .build());

        // Uses the same id as music, so getMusicUri resolves the file for any id the browser hands
        // back.
        musicUri.put(id, mediaUri);
    }
}
