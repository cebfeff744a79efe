/*
 * Helpers shared by the Robolectric tests so they drive the app's real screens and services.
 * startServer comes first in a test: it starts the store server, points the app's server prefs at
 * its base URL and clears static state left by an earlier test. waitFor is the common wait,
 * pumping the main looper between checks, and the other helpers are usually chained through it:
 * nextStarted catches the activity a click started, viewWithText finds a shown view and tap clicks
 * it. runService and copyFolder stand in for what the device and a download would do.
 */
package net.dravafen.papertrell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.SharedPref;

import standin.server.StoreServer;

/** Runs the app's own code the way the device would: the store stand-in, the prefs that point at it, the looper. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Starts the store stand-in and points the app's server prefs (the ones ServerSettings writes) at it, on an app
     * as freshly installed: the shelf prefs the app keeps open in a static (SharedPref) and the signed-in account
     * the social layer keeps in statics do not carry over from an earlier test, nor the FileProvider's roots, which
     * it keeps in a static for the first test's data folder (each test has its own).
     */
    public static StoreServer startServer() throws Exception {
        // The data folder path is relative, so it resolves against the working directory the tests
        // run from.
        StoreServer server = StoreServer.start(new File("stubs/server/data"));
        server.installClientTrust();
        Context app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the values are written before the app reads them; server
        // gets the Applications/ path appended, the other two keys take the bare base URL.
        app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit()
                .putString("server", server.baseUrl() + "Applications/")
                .putString("mblurbService", server.baseUrl())
                .putString("mblurbRegister", server.baseUrl())
                .commit();
        SharedPref.getBookShelfSharedPref(app).edit().clear().commit();
        MBlurbUtils.initSocialLayerValues(app);
        // sCache is private, so reflection is needed; get(null) works because the field is static,
        // and if the library renames the field getDeclaredField throws and every test that starts
        // the server fails.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return server;
    }

    /** Runs the main looper (its clock too, so delayed posts run), letting background work finish, until the condition gives a value (or fails after 60 s). */
    public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // The deadline is wall-clock time, so advancing the looper's own clock never shortens the
        // 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling 20 ms runs posted messages and delayed ones that fall due; the sleep below
            // gives real background threads time, since they do not follow the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.get();
            // Null and Boolean.FALSE both mean not yet, and anything else is the result: a boolean
            // condition returns TRUE, a finder returns the view it found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The next activity the app started, waiting for it; null-safe for activities that are never started. */
    public static Intent nextStarted() throws InterruptedException {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The first shown view whose text is the given text, or null. */
    public static View viewWithText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The same within a view (e.g. a dialog's window). */
    public static View viewWithText(View root, String text) {
        return find(root, text);
    }

    private static View find(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so a hidden container
        // prunes its whole subtree from the search.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares against any CharSequence, so styled text matches as well; the
        // search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest view around it that takes clicks, as a finger on it would. */
    public static void tap(View view) {
        // Climbs until a clickable view; if none is found it stops at the root, whose parent is
        // not a View, and clicks that.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Runs a started service as the device does: created, then given its start command. */
    public static void runService(Intent intent) throws Exception {
        // The intent must name its component explicitly, since the class is loaded from that name;
        // startCommand gets flags 0 and start id 1.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Copies a folder with all it holds (a book's files put where the download leaves them). */
    public static void copyFolder(Path from, Path to) throws IOException {
        // Files.walk visits a folder before what it holds, so each directory is created before
        // files are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root relativizes to an empty path and resolves to to itself; e.g.
                // from/content/x.html becomes to/content/x.html.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
