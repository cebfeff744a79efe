// Part of the host (stubs/host): shadows that let framework views behave as on a device where Robolectric's own
// shadows do not. Robolectric's TabHost keeps tabs in a list of its own and starts no tab content: the framework's
// TabHost and TabSpec run instead, and each tab's activity (which Robolectric's ActivityThread cannot start for a
// LocalActivityManager) is started the way Robolectric starts activities, one per tab as the framework keeps them.
// Robolectric's WebView never takes a size or place: it takes the ones its parent gives, as a View does.
// Used with @Config(shadows = {FrameworkViews.Tabs.class, FrameworkViews.Spec.class, FrameworkViews.Activities.class,
// FrameworkViews.Web.class}).
package standin.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabHost;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class FrameworkViews {

    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Activities {

        private final Map<String, Activity> started = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // An id already started gives back its first window whatever the new intent, whereas
            // the framework's LocalActivityManager compares intents and may restart the activity.
            Activity activity = started.get(id);
            if (activity == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).create().start().resume().get();
                started.put(id, activity);
            }
            return activity.getWindow();
        }
    }

    @Implements(WebView.class)
    public static class Web extends ShadowWebView {

        @RealObject
        private WebView web;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Size comes only from the specs: a spec's size under AT_MOST or EXACTLY, 0 under
            // UNSPECIFIED, where a real WebView measures its page.
            ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                    ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
            MethodHandle viewSetFrame = MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup()).findSpecial(
                    View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class),
                    WebView.class);
            return (boolean) viewSetFrame.invoke(web, left, top, right, bottom);
        }
    }
}
