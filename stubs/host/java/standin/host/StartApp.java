// Stand-in for the device that hosts the app: starts the store stand-in, boots com.ns.ack.PapyrusLogin under
// Robolectric and follows each screen it opens, printing the activity and its visible text and saving a PNG of it
// under target/screens/. Run by the README's start command only (not part of the test run).
//   -Dstart.link=papertrell://...   the deep link PapyrusLogin is started with
//   -Dstart.link=push:papertrell://...   instead, a push message with that deep link is handed to the app's
//                                    messaging service; the notification it posts is printed and tapped
//   -Dstart.shelf=none              the app as built without the store's shelf: the launcher opens the login screen
//   -Dstart.taps=a,b,c              taps, in order, on the view whose text (or hint, description or id name)
//                                   is each word ("word#2": the second such view), on a list item or on a
//                                   page's link with that text; "field=text" types the text into that field;
//                                   "drag:name:dx" drags across that view by dx pixels;
//                                   BACK presses the device's back key; "swipe" drags a finger
//                                   leftwards across the screen (a pager's next page); a view that takes
//                                   no clicks, nor its parents, gets a finger's touch; "[enter]" presses
//                                   Enter in the focused field
// Robolectric's WebView runs no page script: "field=text" with a page's input field id types into that page field,
// and where the app asks the page for its fields (javascript:getUserEnteredValue) the host answers through the
// page's JSInterface as the page script does.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.ns.ack.PapyrusLogin;

import net.dravafen.papertrell.pushnotification.PapertrellMessagingService;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import net.dravafen.papertrell.components.mediagallery.ShadowBookMediaPlayer;

import standin.server.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FrameworkViews.Tabs.class, FrameworkViews.Spec.class, FrameworkViews.Activities.class, FrameworkViews.Web.class,
        ShadowGooglePlayServicesUtil.class, ShadowBookMediaPlayer.class, ShadowAssetsWithoutShelf.class})
public class StartApp {

    private static final Pattern LINK = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>");

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int shot;
    private final Map<String, String> typed = new HashMap<>();
    private final List<ShadowWebView.LoadDataWithBaseURL> answeredPages = new ArrayList<>();

    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.start(new File("stubs/server/data"));
        try {
            server.installClientTrust();
            pointAppAt(server);
            ShadowAssetsWithoutShelf.withoutShelf = "none".equals(System.getProperty("start.shelf"));
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), PapyrusLogin.class);
            String link = System.getProperty("start.link", "");
            if (link.startsWith("push:")) {
                push(link.substring("push:".length()));
            } else {
                if (!link.isEmpty()) {
                    launch.setData(Uri.parse(link));
                }
                open(PapyrusLogin.class, launch);
            }
            settle();
            String taps = System.getProperty("start.taps", "");
            for (String tap : taps.split(",")) {
                if (!tap.trim().isEmpty()) {
                    tap(tap.trim());
                    frames();
                    settle();
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The prefs ServerSettings writes: the app's server URLs point at the stand-in. */
    static void pointAppAt(StoreServer server) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit()
                .putString("server", server.baseUrl() + "Applications/")
                .putString("mblurbService", server.baseUrl())
                .putString("mblurbRegister", server.baseUrl())
                .commit();
    }

    /** Hands the messaging service a push message with the deep link, prints the notification it posts, taps it. */
    private void push(String deeplink) throws Exception {
        Bundle notification = new Bundle();
        notification.putString("title", "Push message");
        notification.putString("body", "Opens " + deeplink);
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("notification", notification)
                .putExtra("deeplink", deeplink).putExtra("is_background", "false").putExtra("image", "")
                .putExtra("timestamp", String.valueOf(System.currentTimeMillis()));
        System.out.println("== push message " + deeplink);
        Robolectric.buildService(PapertrellMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Up to 100 rounds of idling and 50 ms sleeps, about five seconds of real time, wait for a
        // post; only the first notification is printed and tapped.
        for (int i = 0; i < 100 && manager.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("== notification " + posted.getId() + " on channel " + n.getChannelId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("== tap notification");
            n.contentIntent.send();
            return;
        }
        System.out.println("== no notification");
    }

    @SuppressWarnings("unchecked")
    private void open(Class<? extends Activity> type, Intent intent) {
        System.out.println("== open " + type.getName());
        screens.add((ActivityController<? extends Activity>) Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs a started service the way the device does: created once, then one start command per intent. */
    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            System.out.println("== service " + name);
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        // Every start command gets flags 0 and start id 1, where a device numbers a service's
        // commands 1, 2, 3 and so on, so the service cannot tell them apart by id.
        service.withIntent(intent).startCommand(0, 1);
        if (shadowOf(service.get()).isStoppedBySelf()) { // a service that stopped itself ends, as on the device
            System.out.println("== service " + name + " ends");
            service.destroy();
            services.remove(name);
        }
    }

    /** Runs the main looper while background work finishes; opens each activity (and runs each service) started meanwhile. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            // Each round moves the looper clock 100 ms but takes about 20 ms of real time plus the
            // work, so delayed app work runs several times faster than on a device; the loop ends
            // after 2000 ms of real time with no new screen or service.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
            Intent next = shadowOf(app).getNextStartedActivity();
            ComponentName component = next == null ? null : next.getComponent();
            if (next != null && component == null) {
                ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
                component = target == null ? null : new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
            }
            if (component != null) {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                if (!screens.isEmpty()) {
                    show(screens.get(screens.size() - 1).get()); // the screen that started it (a splash may be finishing)
                }
                open(type, next);
                quietSince = System.currentTimeMillis();
            } else if (next != null) { // another app's screen: a share sheet, a browser
                Intent shown = next.getParcelableExtra(Intent.EXTRA_INTENT) != null ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
                System.out.println("== outside the app: " + shown.getAction() + " " + shown.getStringExtra(Intent.EXTRA_TEXT)
                        + " " + (shown.getData() != null ? shown.getData() : shown.getParcelableExtra(Intent.EXTRA_STREAM)));
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                run(service);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        if (!screens.isEmpty()) {
            show(current());
        }
    }

    /** Half a second of screen frames after a tap: the clock moves and the screen draws, so slides and scrolls settle. */
    private void frames() {
        for (int i = 0; i < 30; i++) {
            // 30 steps of 16 ms move the looper clock 480 ms, with a frame drawn after each, where
            // a device draws on its display's vsync.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawFrame();
        }
    }

    private Canvas frame;

    /** One screen frame, drawn at the clock's time over the whole screen, as the device draws it: view animations move on. */
    private void drawFrame() {
        if (screens.isEmpty()) {
            return;
        }
        if (frame == null) {
            DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            frame = new Canvas(Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888));
        }
        View decor = current().getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(frame);
        }
    }

    private Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return screens.get(screens.size() - 1).get();
    }

    /** The dialog on top, if one shows, else the current screen. */
    private View topRoot() {
        View dialog = shownDialog();
        return dialog != null ? dialog : current().getWindow().getDecorView();
    }

    private static View shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private void tap(String word) throws Exception {
        if (word.equals("BACK")) { // the device's back key
            System.out.println("== back");
            // onBackPressed goes to the activity itself, so no KEYCODE_BACK event passes through a
            // shown dialog or the focused view first, as it would on a device.
            current().onBackPressed();
            return;
        }
        View root = topRoot();
        if (word.startsWith("drag:")) {
            String[] drag = word.split(":");
            View view = find(root, drag[1]);
            System.out.println("== " + word + (view == null ? ": no such view" : ""));
            if (view != null) {
                float x = view.getWidth() / 2f;
                drag(view, x, x + Float.parseFloat(drag[2]), view.getHeight() / 2f);
            }
            return;
        }
        int eq = word.indexOf('=');
        if (eq > 0) {
            // "id=text" types the text into that field
            View field = find(root, word.substring(0, eq));
            System.out.println("== type " + word + (field instanceof TextView ? "" : " (a page field)"));
            if (field instanceof TextView) {
                ((TextView) field).setText(word.substring(eq + 1));
            } else {
                // No page script runs, so a value for a field that is not a TextView is kept here
                // for answerPageScripts to give back when the app asks the page.
                typed.put(word.substring(0, eq), word.substring(eq + 1));
            }
            return;
        }
        if (word.equals("[enter]")) {
            // the keyboard's Enter key, in the field that has the focus
            View field = root.findFocus();
            System.out.println("== enter" + (field != null ? "" : ": no field has the focus"));
            if (field != null) {
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
            return;
        }
        if (word.equals("swipe")) {
            // a finger dragging leftwards across the middle of the screen: a pager's next page
            System.out.println("== swipe");
            // On a 1080-pixel-wide root the finger goes from x 864 to x 216, six moves of 108
            // pixels.
            drag(root, root.getWidth() * 0.8f, root.getWidth() * 0.2f, root.getHeight() / 2f);
            return;
        }
        View view = find(root, word);
        if (view == null && (tapItem(root, word) || tapLink(root, word))) {
            return;
        }
        if (view == null) {
            System.out.println("== tap " + word + ": no such view");
            return;
        }
        View touched = view;
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // a list row: the list's item click, as a finger on the row gives
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                System.out.println("== tap " + word);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        System.out.println("== tap " + word);
        if (!view.isClickable()) {
            // nothing that takes clicks holds it (a picture that reads its own touches): a finger on it
            drag(touched, touched.getWidth() / 2f, touched.getWidth() / 2f, touched.getHeight() / 2f);
            return;
        }
        // performClick calls the click listener with no touch events, so an OnTouchListener sees
        // nothing, unlike a finger's tap.
        view.performClick();
        answerPageScripts(current().getWindow().getDecorView());
    }

    /** The page script's reply to javascript:getUserEnteredValue(skipped): "id`*value:`" for each input field. */
    private void answerPageScripts(View view) throws Exception {
        if (view instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) view);
            Object bridge = page.getJavascriptInterface("JSInterface");
            String url = page.getLastLoadedUrl();
            ShadowWebView.LoadDataWithBaseURL shown = page.getLastLoadDataWithBaseURL();
            if (bridge != null && shown != null && url != null && url.startsWith("javascript:getUserEnteredValue(")
                    && !answeredPages.contains(shown)) {
                answeredPages.add(shown);
                StringBuilder fields = new StringBuilder();
                Matcher input = Pattern.compile("<input[^>]*\\bid=[\"']([^\"']*)").matcher(shown.data);
                while (input.find()) {
                    // Argument true answers every field empty; otherwise typed values, so after
                    // name=Ann, inputs name and pin answer name`*Ann:`pin`*:`.
                    String value = url.contains("(true)") ? "" : typed.getOrDefault(input.group(1), "");
                    fields.append(input.group(1)).append("`*").append(value).append(":`");
                }
                System.out.println("== page answers " + fields);
                bridge.getClass().getMethod("getTextvalue", String.class).invoke(bridge, fields.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                answerPageScripts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A finger put down on the view at (from, y), moved to (to, y) in 70 ms and lifted. */
    private static void drag(View view, float from, float to, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // From 100 to 40 the moves fall at x 90, 80, 70, 60, 50 and 40, 10 ms apart, and the
        // finger lifts at 70 ms; equal from and to sends only down and up.
        for (int step = 1; step <= 6 && from != to; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, from + (to - from) * step / 6, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A tap on a link of a shown page: its WebViewClient gets the link's URL, as the WebView hands it on. */
    private static boolean tapLink(View view, String word) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            Matcher link = LINK.matcher(page(web));
            while (link.find()) {
                if (word.equalsIgnoreCase(text(link.group(2)).replace('\n', ' '))) {
                    String url = URI.create(shadowOf(web).getLastLoadedUrl().replace(" ", "%20"))
                            .resolve(link.group(1).replace("&amp;", "&")).toString();
                    System.out.println("== tap link " + word + " -> " + url);
                    if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
                        web.loadUrl(url);
                    }
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A tap on an item of a shown list, gallery or grid that is out of sight: scrolled to it, then tapped. */
    private static boolean tapItem(View view, String word) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // a spinner's choices are its drop-down rows
                View item = list instanceof Spinner ? ((SpinnerAdapter) list.getAdapter()).getDropDownView(i, null, list)
                        : list.getAdapter().getView(i, null, list);
                if (hasText(item, word)) {
                    System.out.println("== tap item " + word);
                    list.setSelection(i);
                    list.performItemClick(item, i, list.getAdapter().getItemId(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapItem(((ViewGroup) view).getChildAt(i), word)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasText(View view, String word) {
        if (view instanceof TextView && word.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), word)) {
                return true;
            }
        }
        return false;
    }

    /** The HTML a WebView shows: the file its last URL names, else the data it was given. */
    private static String page(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null || !url.startsWith("file://")) {
            if (shadowOf(web).getLastLoadDataWithBaseURL() == null) { // loadData takes the page URL-encoded
                return shadowOf(web).getLastLoadData() == null ? "" : Uri.decode(shadowOf(web).getLastLoadData().data);
            }
            return shadowOf(web).getLastLoadDataWithBaseURL().data;
        }
        try {
            return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String text(String html) {
        // For example, <p>Hi &amp; you</p><input id="x"> becomes "Hi & you", then ____ on the next
        // line.
        return html.replaceAll("(?s)<!--.*?-->|<script.*?</script>|<style.*?</style>|<title>.*?</title>", "")
                .replaceAll("(?i)</(p|h\\d|li|div)>|<br\\s*/?>", "\n").replaceAll("(?i)<input[^>]*>", "____") // a page's field
                .replaceAll("<[^>]*>", " ").replace("&amp;", "&")
                .replaceAll("[ \t]+", " ").replaceAll(" *\n\\s*", "\n").trim();
    }

    /** The shown view with that text, hint, description or id name; "word#2" is the second such view. */
    private static View find(View root, String word) {
        int hash = word.lastIndexOf('#');
        int nth = 1;
        if (hash > 0 && word.substring(hash + 1).matches("\\d+")) {
            nth = Integer.parseInt(word.substring(hash + 1));
            word = word.substring(0, hash);
        }
        List<View> found = new ArrayList<>();
        collect(root, word, found);
        return found.size() >= nth ? found.get(nth - 1) : null;
    }

    private static void collect(View view, String word, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && (word.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                || (((TextView) view).getText().length() == 0 && ((TextView) view).getHint() != null
                        && word.equalsIgnoreCase(((TextView) view).getHint().toString().trim())))) {
            found.add(view);
        } else if (word.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            found.add(view);
        } else if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                if (word.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    found.add(view);
                }
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), word, found);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectText(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // createBitmap rejects a zero size, so a root not yet laid out is saved as a 1×1 picture.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        drawPages(root, canvas);
        View dialog = shownDialog();
        if (dialog != null) { // the dialog over the screen, as the device shows it
            canvas.translate((width - dialog.getWidth()) / 2f, (height - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (saved " + png.getPath() + ")");
        if (dialog != null) {
            texts.clear();
            collectText(dialog, texts);
            System.out.println("   dialog: " + String.join(" | ", texts));
        }
        if (ShadowToast.getLatestToast() != null) {
            View custom = ShadowToast.getLatestToast().getView(); // the app's CustomToast is a TextView
            System.out.println("   toast: " + (custom instanceof TextView ? ((TextView) custom).getText()
                    : ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
        }
    }

    /** Robolectric's WebView draws nothing: the page's text is drawn in its place. */
    private static void drawPages(View view, Canvas canvas) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView && onScreen(view)) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(14 * view.getResources().getDisplayMetrics().density);
            String text = text(page((WebView) view));
            int background = shadowOf((WebView) view).getBackgroundColor();
            canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            canvas.drawColor(background == 0 ? Color.WHITE : background); // a page is white unless told otherwise
            canvas.translate(8, 8);
            StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(view.getWidth() - 16, 1)).build().draw(canvas);
            canvas.restore();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawPages(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** False for a page scrolled out of sight (the pages of a pager beside the shown one). */
    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only x is checked: a page at x 1080 or -1080 in a 1080-wide window counts as off screen;
        // vertical place is not looked at.
        return at[0] >= 0 && at[0] < view.getRootView().getWidth();
    }

    private static void collectText(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView && onScreen(view)) {
            texts.add("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "] " + text(page((WebView) view)).replace('\n', ' '));
            if (shadowOf((WebView) view).getLastEvaluatedJavascript() != null) {
                texts.add("[script run " + shadowOf((WebView) view).getLastEvaluatedJavascript() + "]");
            }
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }
}
