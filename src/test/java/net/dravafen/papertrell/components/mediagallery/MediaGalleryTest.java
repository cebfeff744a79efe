/*
 * Tests the album screen and its services without a device. Taps on the album, settings or
 * notification send intents to the services, and service() receives, checks and runs each one,
 * keeping one instance per service class until it stops itself. Player state lives in
 * PlayerConstants and SongService statics, which the assertions read. endApp resets them so a
 * later opening behaves like a new process. Time is moved on the main looper, which is also how
 * tracks end.
 */
package net.dravafen.papertrell.components.mediagallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.HS02;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.service.SleepTimerService;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.server.StoreServer;

/**
 * The sample book's album (MG03 "Garden Sounds", opened from the book's home): playback through SongService on the
 * platform MediaPlayer (Robolectric's, see ShadowBookMediaPlayer), next and previous, continuous play, saved
 * positions, the sleep timer and speed of MGSettingsActivity, the notification's buttons, the video item. The
 * device's part is played here: screens the app starts are opened, services it starts are run, the clock moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBookMediaPlayer.class)
public class MediaGalleryTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so later intents reach the instance already running, as on a
     * device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private StoreServer server;
    private HS02 home;

    @Before
    public void openBookHome() throws Exception {
        // Granted so the player's notification can be posted; the notification tests read it from
        // NotificationManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = TestHost.startServer();
        home = BookHome.open();
        // The app bar button appears only after the home has loaded its layout.
        TestHost.waitFor(() -> TestHost.viewWithText(home, "Sounds"));
    }

    @After
    public void closeApp() {
        // Services are destroyed before the server stops.
        endApp();
        server.stop();
    }

    /** As when the app's process ends: its services end, its statics start afresh. */
    private void endApp() {
        // Without this reset a test would start with the previous test's song, speed and sleep
        // timer.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        PlayerConstants.CURRENT_SONG = null;
        PlayerConstants.CURRENT_PLAYBACK_SPEED = 1f;
        PlayerConstants.SLEEP_TIMER_TIME = 0;
    }

    @Test
    public void albumFromTheBookHomePlaysPausesAndSkips() throws Exception {
        MG03 album = openAlbum();

        // Each tap sends SongService an intent, which service() runs after checking its action.
        tap(album, "Play");
        service("PLAY");
        assertPlaying("Dawn Chorus");
        assertNotNull(TestHost.viewWithText(album, "Pause"));

        tap(album, "Pause");
        service("PAUSE");
        assertFalse(SongService.isPlaying());
        assertNotNull(TestHost.viewWithText(album, "Play"));

        tap(album, "Next");
        service("PLAY");
        assertPlaying("Bees in the Lavender");

        tap(album, "Prev");
        service("PLAY");
        assertPlaying("Dawn Chorus");
    }

    @Test
    public void nextAndPreviousStopAtTheAlbumsEndsAndATrackEndingPlaysTheNext() throws Exception {
        MG03 album = openAlbum();
        tap(album, "Play");
        service("PLAY");
        tap(album, "Prev"); // before the first track: playback pauses where it is
        service("PAUSE");
        assertFalse(SongService.isPlaying());
        assertEquals("Dawn Chorus", PlayerConstants.CURRENT_SONG.caption);

        tapRow(album, "Dusk by the Pond");
        service("PLAY");
        assertPlaying("Dusk by the Pond");

        tap(album, "Next"); // past the last track: playback pauses where it is
        service("PAUSE");
        assertFalse(SongService.isPlaying());
        assertEquals("Dusk by the Pond", PlayerConstants.CURRENT_SONG.caption);

        tapRow(album, "Bees in the Lavender");
        service("PLAY");
        assertPlaying("Bees in the Lavender");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the 30 s track ends
        service("PLAY");
        assertPlaying("Dusk by the Pond");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41)); // the last one ends: no wrap to the first
        service("PAUSE");
        assertFalse(SongService.isPlaying());
        assertEquals("Dusk by the Pond", PlayerConstants.CURRENT_SONG.caption);
    }

    @Test
    public void pausedPositionIsSavedAndTheAlbumResumesThere() throws Exception {
        // The controller is kept so the album can be taken through pause, stop and destroy,
        // letting it save the paused position.
        ActivityController<MG03> first = albumController();
        tap(first.get(), "Play");
        service("PLAY");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        tap(first.get(), "Pause");
        service("PAUSE");
        first.pause().stop().destroy();
        endApp();

        MG03 again = openAlbum();
        // Seven seconds played, so the reopened album offers to resume at 00:07.
        TestHost.waitFor(() -> TestHost.viewWithText(again, "Resume at 00:07"));
        tap(again, "Play");
        // Play on a saved position seeks rather than starting over. The range 7000 to 7999 ms
        // allows for time the looper moves after the seek.
        service("SEEK_TO");
        assertPlaying("Dawn Chorus");
        int position = SongService.getCurrPos();
        assertTrue("resumed at " + position, position >= 7000 && position < 8000);
    }

    @Test
    public void sleepTimerFromSettingsStopsPlayback() throws Exception {
        MG03 album = openAlbum();
        tap(album, "Play");
        service("PLAY");
        MGSettingsActivity settings = openSettings(album);

        // Taken before the tap, it bounds the alarm time from below.
        long before = System.currentTimeMillis();
        tap(settings, "+");
        // A null action skips the action check for SleepTimerService's intent.
        service(null); // SleepTimerService sets the alarm
        assertNotNull(TestHost.viewWithText(settings, "15M"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long in = alarm.getTriggerAtMs() - before;
        // "+" sets 15 minutes, so the alarm is due in 900000 ms, with 5000 ms allowed for the
        // test's own run time.
        assertTrue("alarm in " + in + " ms", in >= 15 * 60000 && in < 15 * 60000 + 5000);
        assertTrue(SongService.isPlaying());

        alarms.fireAlarm(alarm); // the device's clock reaches it
        // Running the fired alarm's work sends SongService the STOP intent run next.
        shadowOf(Looper.getMainLooper()).idle();
        service("STOP");
        assertFalse(SongService.isPlaying());
        assertFalse(PlayerConstants.SERVICE_RUNNING);
        assertNoPlayerNotification();
    }

    @Test
    public void speedFromSettingsAppliesToThePlayerAndStaysWithTheAlbum() throws Exception {
        MG03 album = openAlbum();
        tap(album, "Play");
        service("PLAY");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MGSettingsActivity settings = openSettings(album);

        View wheel = settings.findViewById(R.id.hwvSpeedControl);
        // π times the width over 2 is half the circumference of a circle as wide as the wheel. For
        // a 400 px wheel that is a drag of about 628 px to the left.
        drag(wheel, -(float) Math.PI * wheel.getWidth() / 2); // half a turn forward: 1.5x
        assertNotNull(TestHost.viewWithText(settings, "Playback speed 1.5x"));
        service("PLAYBACK_SPEED");
        assertPlaying("Dawn Chorus");
        // Speed is read from the service's own MediaPlayer.
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0.001f);
        assertTrue(SongService.getCurrPos() >= 5000); // the track goes on from where it was

        // The next track must start at the same speed.
        tap(album, "Next");
        service("PLAY");
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0.001f);
        endApp(); // a new process: the album's own speed is read again
        MG03 again = openAlbum();
        // endApp set CURRENT_PLAYBACK_SPEED back to 1, so the 1.5x shown here comes from the
        // album's saved settings.
        assertEquals("Playback speed 1.5x", ((android.widget.TextView) openSettings(again).findViewById(R.id.tvPlaybackspeedValue)).getText().toString());
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        MG03 album = openAlbum();
        tap(album, "Play");
        service("PLAY");
        // Idling lets the player's notification be posted before its buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        notificationButton(R.id.nextNotifBtn).performClick();
        service("PLAY");
        assertPlaying("Bees in the Lavender");

        notificationButton(R.id.pauseNotifBtn).performClick();
        service("PAUSE");
        assertFalse(SongService.isPlaying());
        // The notification's pause is recorded as a manual pause.
        assertTrue(PlayerConstants.MANUALLY_PAUSED);

        notificationButton(R.id.playNotifBtn).performClick();
        // Play after a pause resumes by seeking to the saved position.
        service("SEEK_TO");
        assertPlaying("Bees in the Lavender");

        notificationButton(R.id.prevNotifBtn).performClick();
        service("PLAY");
        assertPlaying("Dawn Chorus");

        notificationButton(R.id.closeNotifBtn).performClick();
        // Close stops the service, and the notification with a big view must be gone.
        service("STOP");
        assertFalse(SongService.isPlaying());
        assertNoPlayerNotification();
    }

    @Test
    public void videoItemOpensTheVideoPlayerOnTheBooksFile() throws Exception {
        MG03 album = openAlbum();
        // The video row starts VideoPlayer, not SongService, so the started activity intent is
        // read.
        tapRow(album, "The Pond (video)");
        Intent intent = TestHost.nextStarted();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.vidPlayer);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The file is expected under <base>/<book id>/<checksum>/video/pond.mp4 in the book's own
        // folder.
        assertEquals(Uri.parse(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + BookHome.BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM
                + "/video/pond.mp4").toString(), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    // --- the device's part ---

    private MG03 openAlbum() throws Exception {
        return albumController().get();
    }

    /** The home's app bar button "Sounds" opens the album with the intent the home builds. */
    private ActivityController<MG03> albumController() throws Exception {
        TestHost.tap(TestHost.viewWithText(home, "Sounds"));
        Intent intent = TestHost.nextStarted();
        assertEquals(MG03.class.getName(), intent.getComponent().getClassName());
        ActivityController<MG03> album = Robolectric.buildActivity(MG03.class, intent).setup();
        // The wait ends once the album's track list has loaded the second track's caption.
        TestHost.waitFor(() -> TestHost.viewWithText(album.get(), "Bees in the Lavender"));
        return album;
    }

    private MGSettingsActivity openSettings(MG03 album) throws Exception {
        tap(album, "Settings");
        Intent intent = TestHost.nextStarted();
        // The album passes its instance id under the key "instnaceId", spelled as it stands.
        assertEquals("A1", intent.getStringExtra("instnaceId"));
        MGSettingsActivity settings = Robolectric.buildActivity(MGSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // laid out
        return settings;
    }

    /** Waits for the next service intent the app sent (the player's are sent from a worker thread) and runs it. */
    private void service(String action) throws Exception {
        // getNextStartedService removes the intent it returns, so every call consumes exactly one
        // sent intent.
        Intent intent = TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        if (action != null) {
            assertEquals(action, intent.getAction());
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        // Flags 0 and start id 1 are used for every command.
        service.withIntent(intent).startCommand(0, 1);
        // A service that stopped itself is destroyed and dropped, so the next intent creates a
        // fresh instance, as the platform would.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            services.remove(name);
        }
        shadowOf(Looper.getMainLooper()).idle(); // the player gets ready and starts
    }

    private static void assertPlaying(String caption) {
        assertTrue(SongService.isPlaying());
        assertEquals(caption, PlayerConstants.CURRENT_SONG.caption);
    }

    private static MediaPlayer player() throws Exception {
        // mp is a private static field, so it is read with get(null).
        Field mp = SongService.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }

    private void assertNoPlayerNotification() {
        for (android.service.notification.StatusBarNotification posted
                : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Other notifications may stay; the player's is the one with a big content view.
            assertTrue(posted.getNotification().bigContentView == null);
        }
    }

    /** The button of the player's notification (its big view, as the shade shows it). */
    private View notificationButton(int id) throws Exception {
        for (android.service.notification.StatusBarNotification posted
                : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (n.bigContentView != null) {
                // Applying the RemoteViews inflates the big view with its click intents, so
                // performClick on a button sends its intent as a tap in the shade would.
                View shown = n.bigContentView.apply(app, new FrameLayout(app));
                return shown.findViewById(id);
            }
        }
        throw new AssertionError("no player notification");
    }

    private static void tap(Activity screen, String text) throws Exception {
        // Idling runs the tap's work on the main thread before the next step checks state.
        TestHost.tap(TestHost.waitFor(() -> TestHost.viewWithText(screen, text)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the album's row with that caption (scrolled to, where the screen is short). */
    private static void tapRow(MG03 album, String caption) {
        AdapterView<?> list = album.findViewById(R.id.lvTracks);
        for (int i = 0; i < list.getCount(); i++) {
            if (caption.equals(((ContentData) list.getItemAtPosition(i)).caption)) {
                // getView builds the row even when it is off screen, so the click gets a real row
                // view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + caption);
    }

    private static void drag(View view, float dx) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Press at the centre, move by dx 100 ms later, release there at 200 ms; the vertical
        // position never changes.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Idling lets the wheel's listeners update the settings screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
