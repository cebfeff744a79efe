/*
 * Registers a media info entry for each data source before the superclass sees it, so the shadow
 * player reports a duration read from the file's WAV header. A path that is not an existing
 * regular file fails with FileNotFoundException before anything is registered. Playback parameters
 * live in one field, so a get returns the last object set, starting at speed 1.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's media player for the host (the tests and the start command): Robolectric's MediaPlayer, which
 * "decodes" a WAV file to its length (from its header) and refuses a missing file as the device does, and which
 * keeps the playback parameters set on it (Robolectric's getPlaybackParams gives null; the device gives the current
 * ones).
 */
@Implements(MediaPlayer.class)
public class ShadowBookMediaPlayer extends ShadowMediaPlayer {

    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        // The info goes in before super.setDataSource, so it is already registered for this source
        // when the superclass takes it; the second MediaInfo argument is passed as 0.
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(durationMs(file), 0));
        super.setDataSource(path);
    }

    /** The length of a PCM WAV file: its data bytes over its byte rate (header offset 28). */
    static int durationMs(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.seek(28);
            // WAV header fields are little-endian while RandomAccessFile.readInt reads big-endian,
            // hence the byte swap.
            int byteRate = Integer.reverseBytes(in.readInt());
            // Assumes the plain 44-byte header: a file of 44 + 88200 bytes with a byte rate of
            // 44100 gives 88200 * 1000 / 44100 = 2000 ms, with integer division truncating any
            // remainder.
            return (int) ((wav.length() - 44) * 1000 / byteRate);
        }
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
