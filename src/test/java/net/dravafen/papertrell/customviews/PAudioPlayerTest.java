/*
 * Plays a book's audio through PAudioPlayer under Robolectric and checks the result. The first
 * test opens the sample book's "Spring" page through the home gallery and reads the HTML file the
 * WebView last loaded. It finds the dawn-chorus link, hands the resolved URL to the WebView's
 * client, and builds the player from the intent that started. It then follows the seek bar while
 * the player is playing, paused and resumed to the end. The second test builds the player
 * directly, recreates it, and checks that the first screen's MediaPlayer was released while the
 * new one plays.
 */
package net.dravafen.papertrell.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.components.homescreen.HS02;
import net.dravafen.papertrell.components.mediagallery.BookHome;
import net.dravafen.papertrell.components.mediagallery.ShadowBookMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.server.StoreServer;

/**
 * A link "file:...?playAudio" on a book page (the sample book's chapter "Spring") opens PAudioPlayer, which plays
 * that file on the platform MediaPlayer (Robolectric's, see ShadowBookMediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBookMediaPlayer.class)
public class PAudioPlayerTest {

    private StoreServer server;

    /**
     * Runs after every test so that no server outlives it.
     */
    @After
    public void stopStore() {
        server.stop();
    }

    @Test
    public void pageAudioLinkPlaysTheBooksFileItsButtonPausesAndShowsPlayAtTheEnd() throws Exception {
        // openPage also starts the server and leaves the page idle, with its WebView already
        // loaded.
        Activity page = openPage("Spring");
        WebView web = page.findViewById(net.dravafen.papertrell.components.freeflowcontent.R.id.wvFreeFlowContentView);
        // The last loaded URL is a file URI, so Paths.get(new URI(url)) reads the very page HTML
        // that was shown.
        String url = shadowOf(web).getLastLoadedUrl();
        // The group captures the raw href up to its closing quote, still relative to the page,
        // which is why it is resolved against the page URL below.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">Listen to the dawn chorus</a>")
                .matcher(new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8));
        // find() must succeed before group(1) is read; otherwise group would throw instead of
        // giving a clear assertion failure.
        assertTrue(link.find());
        // the WebView hands its client the link resolved against the page
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, URI.create(url).resolve(link.group(1)).toString());

        // The link click records a started activity, and the player must be the one started.
        Intent intent = TestHost.nextStarted();
        assertEquals(PAudioPlayer.class.getName(), intent.getComponent().getClassName());
        // The link's file is expected inside the book's folder: base directory, then book id, then
        // the current book checksum, then audio/dawn.wav.
        assertEquals(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BookHome.BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM
                + "/audio/dawn.wav").getPath(), intent.getStringExtra("audioFileName"));
        // setup() drives the activity through create, start and resume, so playback has begun when
        // it returns.
        PAudioPlayer player = Robolectric.buildActivity(PAudioPlayer.class, intent).setup().get();
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals(20000, seekBar.getMax()); // the 20 s file
        // Advancing the main looper's clock by 3 s lets the player's posted progress updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only a lower bound is checked: 3 s of clock must move the bar past 2000 ms, which leaves
        // room for start-up and update delays.
        assertTrue(seekBar.getProgress() >= 2000);

        // Playback is running at this point, so this click pauses it.
        player.findViewById(R.id.btn_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar's last update
        // If the bar stays at this value over 3 more seconds of clock, playback has stopped.
        int paused = seekBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(paused, seekBar.getProgress());

        // played on to its end, the button shows play again
        ImageView button = player.findViewById(R.id.btn_play_pause);
        // A second click resumes. Progress is at least 2000, so at most 18 s remain, and 20 s of
        // clock is enough to reach the end.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // getCreatedFromResId names the resource the drawable came from, which tells the play icon
        // apart from the pause icon.
        assertEquals(R.drawable.button_grey_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void turningTheScreenReleasesThePlayerOfTheScreenLeft() throws Exception {
        // No page is opened here, but the server and the book's home are set up as in the first
        // test before the player is given a path inside the book's folder.
        server = TestHost.startServer();
        BookHome.open();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PAudioPlayer.class).putExtra(PAudioPlayer.AUDIO_FILE_NAME,
                new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BookHome.BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/audio/dawn.wav").getPath());
        ActivityController<PAudioPlayer> screen = Robolectric.buildActivity(PAudioPlayer.class, intent).setup();
        // mediaPlayer is private, so it is read by reflection. It is read from screen.get() each
        // time, because recreate replaces the activity instance.
        Field mediaPlayer = PAudioPlayer.class.getDeclaredField("mediaPlayer");
        mediaPlayer.setAccessible(true);
        MediaPlayer first = (MediaPlayer) mediaPlayer.get(screen.get());
        assertTrue(first.isPlaying());

        // recreate destroys the current instance and builds a new one with the same intent.
        screen.recreate(); // the screen turns: a new screen plays, the one left must not play on
        // ShadowMediaPlayer enters END once release() has been called on that player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // After recreate, screen.get() returns the new instance, whose own player must be playing.
        assertTrue(((MediaPlayer) mediaPlayer.get(screen.get())).isPlaying());
    }

    /** The book's home (after its splash), then its main item with that caption. */
    private Activity openPage(String caption) throws Exception {
        // Assigning the field here lets stopStore stop this server after the test.
        server = TestHost.startServer();
        HS02 home = BookHome.open();
        // The caption's text view is usually nested inside the gallery item, so the loop below
        // climbs until its parent is the AdapterView.
        View item = TestHost.waitFor(() -> TestHost.viewWithText(home, caption));
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> gallery = (AdapterView<?>) item.getParent();
        // getPositionForView needs the direct child of the AdapterView, which is what the loop
        // above found.
        int position = gallery.getPositionForView(item);
        gallery.performItemClick(item, position, gallery.getItemIdAtPosition(position));
        Intent intent = TestHost.nextStarted();
        // The page class is read from the started intent, so any page activity the gallery picks
        // is built, not one named here.
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Waits until the page's WebView has been given a URL, which the first test reads back.
        TestHost.waitFor(() -> shadowOf((WebView) page.findViewById(
                net.dravafen.papertrell.components.freeflowcontent.R.id.wvFreeFlowContentView)).getLastLoadedUrl());
        // Runs the main-looper work still queued after the load, so the WebView's client is in
        // place before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }
}
