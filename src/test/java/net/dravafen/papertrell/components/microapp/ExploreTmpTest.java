package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTmpTest {

    static int n;

    static void show(Activity a) throws Exception {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View root = a.getWindow().getDecorView();
        System.out.println("SCREEN " + a.getClass().getName());
        dump(root, "  ");
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        root.draw(c);
        new File("target/i12shots").mkdirs();
        try (FileOutputStream out = new FileOutputStream(String.format("target/i12shots/%02d-%s.png", ++n, a.getClass().getSimpleName()))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(ind + "TEXT " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind);
    }

    static <T extends View> java.util.List<T> all(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }
    static <T extends View> java.util.List<T> all(Activity a, Class<T> type) { return all(a.getWindow().getDecorView(), type, new java.util.ArrayList<>()); }
    static void idle() { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); }

    @Test
    public void ma01() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
            Activity a = book.openItem("Unit converter");
            show(a);
            java.util.List<android.widget.Spinner> sp = all(a, android.widget.Spinner.class);
            System.out.println("spinners " + sp.size() + " main count " + sp.get(0).getCount() + " from count " + sp.get(1).getCount());
            sp.get(1).setSelection(3); idle();
            all(a, android.widget.EditText.class).get(0).setText("1"); idle();
            show(a);
            sp.get(0).setSelection(1); idle();
            all(a, android.widget.EditText.class).get(0).setText("0"); idle();
            show(a);
        } finally {
            book.close();
        }
    }

    static void clickRow(Activity a, String text) {
        for (android.widget.AdapterView<?> lv : all(a, android.widget.AdapterView.class)) {
            for (int i = 0; i < lv.getChildCount(); i++) {
                View row = lv.getChildAt(i);
                if (!all(row, TextView.class, new java.util.ArrayList<>()).stream().filter(t -> t.getText().toString().startsWith(text)).findAny().isPresent()) continue;
                lv.performItemClick(row, lv.getFirstVisiblePosition() + i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void ma04() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
            Activity a = book.openItem("Checklists");
            show(a);
            clickRow(a, "Spring jobs");
            Activity items = SampleBook.open(SampleBook.next());
            show(items);
            java.util.List<MA04CheckButton> btns = all(items, MA04CheckButton.class);
            System.out.println("buttons " + btns.size());
            btns.get(0).performClick(); idle();
            show(items);
            items.finish();
            clickRow(a, "Spring jobs");
            Activity items2 = SampleBook.open(SampleBook.next());
            show(items2);
            for (MA04CheckButton b : all(items2, MA04CheckButton.class)) System.out.println("CHECK " + b.getContentDescription());
            items2.findViewById(R.id.btnAddNew).performClick(); idle();
            Activity add = SampleBook.open(SampleBook.next());
            show(add);
            all(add, android.widget.EditText.class).get(0).setText("clean the POND");
            for (TextView t : all(add, TextView.class)) if ("Save".equalsIgnoreCase(t.getText().toString())) t.performClick();
            idle();
            System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " finishing " + add.isFinishing());
            all(add, android.widget.EditText.class).get(0).setText("Prune the hedge");
            for (TextView t : all(add, TextView.class)) if ("Save".equalsIgnoreCase(t.getText().toString())) t.performClick();
            idle();
            System.out.println("finishing " + add.isFinishing());
        } finally {
            book.close();
        }
    }

    static void tapText(Activity a, String text) {
        for (TextView t : all(a, TextView.class)) if (t.isShown() && text.equalsIgnoreCase(t.getText().toString().trim())) {
            View v = t; while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick(); idle(); return; }
        throw new AssertionError("no text " + text);
    }

    @Test
    public void more() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
            Activity a = book.openItem("Morse code");
            tapText(a, "Presets");
            Activity list = SampleBook.open(SampleBook.next()); show(list);
            list.finish();
            tapText(a, "Type a message");
            Activity msg = SampleBook.open(SampleBook.next());
            all(msg, android.widget.EditText.class).get(0).setText("SOS"); idle(); show(msg);
            for (View v : all(msg, View.class)) if (v.getId() == R.id.llbtntransmit) v.performClick();
            idle();
            Activity tx = SampleBook.open(SampleBook.next()); show(tx);
            for (int i = 0; i < 60 && !tx.isFinishing(); i++) { idle(); }
            System.out.println("transmit finished " + tx.isFinishing());
            msg.finish(); a.finish();

            a = book.openItem("Search");
            all(a, android.widget.EditText.class).get(0).setText("frogs");
            tapText(a, "Search");
            for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
            show(a);
            clickRow(a, "By the pond");
            Activity ff = SampleBook.open(SampleBook.next()); show(ff);
            ff.finish(); a.finish();

            a = book.openItem("Garden map");
            clickRow(a, "The vegetable beds"); show(a);
            a.findViewById(3).performClick(); idle(); show(a);
            a.finish();

            a = book.openItem("Watch compass");
            tapText(a, "Northern hemisphere");
            Activity dir = SampleBook.open(SampleBook.next()); show(dir);

            a = book.openItem("Meditation");
            tapText(a, "Begin"); show(a);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
            show(a);
        } finally {
            book.close();
        }
    }

    static void link(Activity page, String url) {
        android.webkit.WebView wv = all(page, android.webkit.WebView.class).get(0);
        android.webkit.WebViewClient c = org.robolectric.Shadows.shadowOf(wv).getWebViewClient();
        System.out.println("LINK client " + c + " -> " + c.shouldOverrideUrlLoading(wv, url));
        idle();
    }

    @Test
    public void links() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
            Activity page = book.openItem("Spring");
            show(page);
            android.webkit.WebView w0 = all(page, android.webkit.WebView.class).get(0);
            System.out.println("PAGEURL " + org.robolectric.Shadows.shadowOf(w0).getLastLoadedUrl());
            link(page, "papertrell://executeInComponent/B1?method=addBookmark&parameters=%7B%22BookmarkTitle%22%3A%22Spring%22%2C%22CanDelete%22%3A%22true%22%7D");
            for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
            Activity alert = SampleBook.open(SampleBook.next()); show(alert);
            link(page, "papertrell://executeInComponent/L1?method=lastread&type=override");
            for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
            page.finish();
            Activity bm = book.openItem("Bookmarks");
            for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
            show(bm);
            clickRow(bm, "Spring");
            Activity target = SampleBook.open(SampleBook.next()); show(target);
            System.out.println("TARGET " + target.getIntent().getExtras());
            target.finish(); bm.finish();
            Activity lr = book.openItem("Last read");
            Activity target2 = SampleBook.open(SampleBook.next()); show(target2);
            System.out.println("TARGET2 " + target2.getIntent().getStringExtra("instnaceId") + " lr finishing " + lr.isFinishing());

            if (true) return;
            Activity j = book.openItem("Garden journal");
            j.findViewById(R.id.btnAddNew).performClick(); idle();
            Activity form = SampleBook.open(SampleBook.next()); show(form);
            android.webkit.WebView wv = all(form, android.webkit.WebView.class).get(0);
            System.out.println("FORM url " + org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl());
            Object js = org.robolectric.Shadows.shadowOf(wv).getJavascriptInterface("MA02Form");
            js.getClass().getMethod("save", String.class, String.class, String.class).invoke(js,
                "[{\"id\":\"plant\",\"name\":\"plant\",\"type\":\"text\",\"value\":\"Roses\"}]", "2024-05-01#Roses", "");
            idle();
            System.out.println("form finishing " + form.isFinishing());
            org.robolectric.Shadows.shadowOf(j).receiveResult(org.robolectric.Shadows.shadowOf(j).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            idle(); show(j);
        } finally {
            book.close();
        }
    }

    static void runServices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent in;
        while ((in = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
            System.out.println("SERVICE " + in.getComponent());
            try {
                Class<? extends android.app.Service> t = Class.forName(in.getComponent().getClassName()).asSubclass(android.app.Service.class);
                org.robolectric.Robolectric.buildService(t, in).create().startCommand(0, 1);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    @Test
    public void ma10() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
            Activity a = book.openItem("Timers");
            for (int i = 0; i < 10; i++) { Thread.sleep(50); idle(); }
            show(a);
            a.findViewById(R.id.btnAddNew).performClick(); idle();
            Intent addIntent = org.robolectric.Shadows.shadowOf(a).peekNextStartedActivityForResult().intent;
            Activity add = SampleBook.open(SampleBook.next());
            show(add);
            all(add, android.widget.EditText.class).get(0).setText("Tea");
            android.widget.NumberPicker secs = add.findViewById(R.id.seconds);
            secs.setValue(3);
            org.robolectric.Shadows.shadowOf(secs).getOnValueChangeListener().onValueChange(secs, 0, 3);
            tapText(add, "Add");
            System.out.println("add finishing " + add.isFinishing());
            org.robolectric.Shadows.shadowOf(a).receiveResult(addIntent, Activity.RESULT_OK, null);
            idle(); show(a);
            for (View v : all(a, View.class)) if (v.getId() == R.id.btnStart && v.isShown()) { v.performClick(); break; }
            idle();
            runServices();
            for (int i = 0; i < 6; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); show(a); }
        } finally {
            book.close();
        }
    }

    @Test
    public void alarm() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
                        Activity a = book.openItem("Timers");
            for (int i = 0; i < 10; i++) { Thread.sleep(50); idle(); }
            a.findViewById(MA10.BTN_ALARM_ID).performClick(); idle();
            a.findViewById(R.id.btnAddNew).performClick(); idle();
            Intent addIntent = org.robolectric.Shadows.shadowOf(a).peekNextStartedActivityForResult().intent;
            Activity add = SampleBook.open(SampleBook.next());
            show(add);
            all(add, android.widget.EditText.class).get(0).setText("Water the roses");
            add.findViewById(R.id.llTimeLayout).performClick(); idle();
            android.app.TimePickerDialog d = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            java.util.Calendar at = java.util.Calendar.getInstance(); at.add(java.util.Calendar.MINUTE, 2);
            d.updateTime(at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE));
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle();
            show(add);
            tapText(add, "Add");
            System.out.println("add finishing " + add.isFinishing());
            org.robolectric.Shadows.shadowOf(a).receiveResult(addIntent, Activity.RESULT_OK, null);
            idle(); show(a);
            android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(android.content.Context.ALARM_SERVICE);
            System.out.println("ALARMS " + org.robolectric.Shadows.shadowOf(am).getScheduledAlarms().size());
            org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm sa = org.robolectric.Shadows.shadowOf(am).peekNextScheduledAlarm();
            System.out.println("AT " + new java.util.Date(sa.getTriggerAtMs()) + " now " + new java.util.Date());
            org.robolectric.Shadows.shadowOf(am).fireAlarm(sa); idle();
            System.out.println("ALARMS after " + org.robolectric.Shadows.shadowOf(am).getScheduledAlarms().size());
            android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications())
                System.out.println("NOTIF " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            Activity stop = SampleBook.open(SampleBook.next()); show(stop);
            runServices();
            show(a);
        } finally {
            book.close();
        }
    }

    @Test
    public void misc() throws Exception {
        SampleBook book = SampleBook.openHome();
        try {
            Activity a = book.openItem("Watch compass");
            tapText(a, "Southern hemisphere");
            Activity dir = SampleBook.open(SampleBook.next()); show(dir);
            tapText(dir, "Show direction");
            Activity comp = SampleBook.open(SampleBook.next()); show(comp);
            comp.finish(); dir.finish(); a.finish();
            a = book.openItem("Morse code");
            a.findViewById(1).performClick(); idle();
            Activity ref = SampleBook.open(SampleBook.next()); show(ref);
            ref.finish(); a.finish();
            a = book.openItem("Meditation");
            tapText(a, "Begin");
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11));
            show(a);
        } finally {
            book.close();
        }
    }

    @Test
    public void explore() throws Exception {
        String which = System.getProperty("items", "Unit converter");
        SampleBook book = SampleBook.openHome();
        show(book.home);
        try {
            for (String c : which.split(",")) {
                try {
                    Activity a = book.openItem(c);
                    show(a);
                } catch (Throwable t) {
                    System.out.println("FAILED " + c + ": " + t);
                    t.printStackTrace(System.out);
                }
            }
        } finally {
            book.close();
        }
    }
}
