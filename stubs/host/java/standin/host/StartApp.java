// Stand-in for the device that hosts the app: starts the store stand-in, boots com.ns.ack.PapyrusLogin under
// Robolectric and follows each screen it opens, printing the activity and its visible text and saving a PNG of it
// under target/screens/. Run by the README's start command only (not part of the test run).
//   -Dstart.link=papertrell://...   the deep link PapyrusLogin is started with
//   -Dstart.taps=a,b,c              taps, in order, on the view whose text (or id name) is each word (a shown
//                                   dialog first, then the screen; a list row is clicked as a list item);
//                                   "idname=text" types the text into that field
//   -Dstart.user=email              signed in as that account of stubs/server/data/users.xml, kept as the app
//                                   keeps an email sign-in (prefs "SharedPreference", keys mb*)
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ns.ack.PapyrusLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int shot;
    private int toasts;

    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.start(new File("stubs/server/data"));
        try {
            server.installClientTrust();
            pointAppAt(server);
            signIn(System.getProperty("start.user", ""));
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), PapyrusLogin.class);
            String link = System.getProperty("start.link", "");
            if (!link.isEmpty()) {
                launch.setData(Uri.parse(link));
            }
            open(PapyrusLogin.class, launch);
            settle();
            String taps = System.getProperty("start.taps", "");
            for (String tap : taps.split(",")) {
                if (!tap.trim().isEmpty()) {
                    tap(tap.trim());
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

    /** What MBlurbUtils keeps after an email sign-in, for the account of users.xml with this email. */
    private static void signIn(String email) throws Exception {
        if (email.isEmpty()) {
            return;
        }
        NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("stubs/server/data/users.xml")).getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            if (email.equalsIgnoreCase(user.getAttribute("email"))) {
                Context context = RuntimeEnvironment.getApplication();
                context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit()
                        .putString("mbUserNamePassword", email + ":" + TextUtils.getEncryptedData(user.getAttribute("password")))
                        .putString("mbAccessToken", user.getAttribute("token"))
                        .putBoolean("mbIsStatsAccessToken", false)
                        .putString("mbUserId", user.getAttribute("id"))
                        .putString("mbEmailId", email)
                        .putBoolean("mbIsEmailUser", true)
                        .commit();
                MBlurbUtils.initSocialLayerValues(context);
                System.out.println("== signed in as " + email);
                return;
            }
        }
        System.out.println("== no account " + email);
    }

    @SuppressWarnings("unchecked")
    private void open(Class<? extends Activity> type, Intent intent) {
        System.out.println("== open " + type.getName());
        screens.add((ActivityController<? extends Activity>) Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper while background work finishes; opens each activity started meanwhile. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                open(type, next);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        show(current());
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

    private static android.app.Dialog dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void tap(String word) {
        int eq = word.indexOf('=');
        if (eq > 0) {
            View field = find(current().getWindow().getDecorView(), word.substring(0, eq));
            if (field instanceof TextView) {
                System.out.println("== type " + word);
                ((TextView) field).setText(word.substring(eq + 1));
                return;
            }
        }
        View view = dialog() != null ? find(dialog().getWindow().getDecorView(), word) : null;
        if (view == null) {
            view = find(current().getWindow().getDecorView(), word);
        }
        if (view == null && scrollLists(current().getWindow().getDecorView())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view = find(current().getWindow().getDecorView(), word);
        }
        if (view == null) {
            System.out.println("== tap " + word + ": no such view");
            return;
        }
        System.out.println("== tap " + word);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Scrolls each shown list to its end (rows below the screen are not views until then). */
    private static boolean scrollLists(View view) {
        boolean scrolled = false;
        if (view.isShown() && view instanceof AdapterView && ((AdapterView<?>) view).getCount() > 0) {
            ((AdapterView<?>) view).setSelection(((AdapterView<?>) view).getCount() - 1);
            scrolled = true;
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrolled |= scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
        return scrolled;
    }

    private static View find(View view, String word) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && word.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                if (word.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectText(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        if (dialog() != null) {
            texts.clear();
            collectText(dialog().getWindow().getDecorView(), texts);
            System.out.println("   dialog: " + String.join(" | ", texts));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            View custom = ShadowToast.getLatestToast().getView();
            System.out.println("   toast: " + (custom instanceof TextView ? ((TextView) custom).getText()
                    : ShadowToast.getTextOfLatestToast()));
        }
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog() != null) {
            View top = dialog().getWindow().getDecorView();
            canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (saved " + png.getPath() + ")");
    }

    private static void collectText(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof WebView) {
            // the host draws no web pages: the text of the page loaded last is printed instead
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String html = page != null ? page.data : shadowOf((WebView) view).getLastLoadData() != null
                    ? Uri.decode(shadowOf((WebView) view).getLastLoadData().data) : null;
            if (html != null) {
                texts.add("web: " + html.replaceAll("(?s)<(style|script).*?</\\1>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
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
