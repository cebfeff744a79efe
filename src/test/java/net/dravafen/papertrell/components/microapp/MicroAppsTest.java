/*
 * Each test opens one micro app from the sample book's home through SampleBook, works its widgets
 * as a reader would, and checks what the screen shows. Where it matters, a test also checks the
 * database, alarm, notification or service behind the screen. After each interaction the test
 * calls settle() before reading any view. A screen started by a tap is taken with nextStarted()
 * and built with open(). A form's result is handed back to its caller with receiveResult, using
 * the intent peeked when the form was requested. The helpers at the end find rows by their shown
 * text and read only the list rows that are currently laid out as children.
 */
package net.dravafen.papertrell.components.microapp;

import static net.dravafen.papertrell.TestHost.nextStarted;
import static net.dravafen.papertrell.components.microapp.SampleBook.open;
import static net.dravafen.papertrell.components.microapp.SampleBook.settle;
import static net.dravafen.papertrell.components.microapp.SampleBook.tap;
import static net.dravafen.papertrell.components.microapp.SampleBook.tapRow;
import static net.dravafen.papertrell.components.microapp.SampleBook.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeMessage;
import net.dravafen.papertrell.components.microapp.unitconverter.UnitMainCategoryData;
import net.dravafen.papertrell.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The sample book's micro apps, each opened from the book's HS02 home and used the way a reader does. */
@RunWith(RobolectricTestRunner.class)
public class MicroAppsTest {

    /**
     * Opened before each test and closed after it, so each test starts from the book's home.
     */
    private SampleBook book;

    @Before
    public void openBook() throws Exception {
        book = SampleBook.openHome();
    }

    @After
    public void closeBook() {
        book.close();
    }

    @Test
    public void unitConverterTurnsOneKilometreIntoMetresAndZeroCelsiusIntoFahrenheit() throws Exception {
        Activity converter = book.openItem("Unit converter");
        settle();
        // Index 0 is taken as the category spinner and index 1 as the unit spinner, so this
        // depends on the order in which views returns them.
        Spinner category = views(converter, Spinner.class).get(0);
        Spinner unit = views(converter, Spinner.class).get(1);
        EditText value = views(converter, EditText.class).get(0);

        // Units are chosen by their shown name through indexOf, and the answer is read from the
        // row for the target unit, so 1 km reads "1000" on the Metre row.
        unit.setSelection(indexOf(unit, "Kilometre (km)"));
        value.setText("1");
        settle();
        assertEquals("1000", result(converter, "Metre (m)"));

        // Switching category replaces the unit list, so the test settles before typing the new
        // value; 0 °C must read "32" on the Fahrenheit row.
        category.setSelection(indexOf(category, "Temperature"));
        settle();
        value.setText("0");
        settle();
        assertEquals("32", result(converter, "Fahrenheit (°F)"));
    }

    @Test
    public void journalEntryFilledInTheFormIsSavedAndListed() throws Exception {
        Activity journal = book.openItem("Garden journal");
        settle();
        journal.findViewById(R.id.btnAddNew).performClick();
        // The request is only peeked, so nextStarted below still returns it; the same intent is
        // needed later so receiveResult matches the request.
        Intent formRequest = shadowOf(journal).peekNextStartedActivityForResult().intent;
        Activity form = open(nextStarted());
        WebView page = views(form, WebView.class).get(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/micro/journal.html"));

        // Save runs the page's form script, which hands the fields to the app's interface
        tap(form, "Save");
        // The interface object is reached by reflection because it is only known here as Object.
        // It is given the fields as JSON, the title made of the two values joined by
        // MA02.TITLE_SPLITCHARACTER, and an empty third argument.
        Object formInterface = shadowOf(page).getJavascriptInterface("MA02Form");
        formInterface.getClass().getMethod("save", String.class, String.class, String.class).invoke(formInterface,
                "[{\"id\":\"date\",\"name\":\"date\",\"type\":\"date\",\"value\":\"2024-05-01\"},"
                        + "{\"id\":\"plant\",\"name\":\"plant\",\"type\":\"text\",\"value\":\"Roses\"}]",
                "2024-05-01" + MA02.TITLE_SPLITCHARACTER + "Roses", "");
        settle();
        // A successful save finishes the form, and its result code is passed back to the journal.
        assertTrue(form.isFinishing());
        shadowOf(journal).receiveResult(formRequest, shadowOf(form).getResultCode(), null);
        settle();
        // Every TextView text on the journal is gathered; on failure the whole list is printed as
        // the assertion message.
        List<String> shown = new ArrayList<>();
        for (TextView text : views(journal, TextView.class)) {
            shown.add(text.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("2024-05-01") && shown.contains("Roses"));
    }

    @Test
    public void checklistItemStaysCheckedAndDuplicateNameIsRefused() throws Exception {
        Activity checklists = book.openItem("Checklists");
        settle();
        tapRow(checklists, "Spring jobs");
        Activity items = open(nextStarted());
        settle();
        // The toggle is clicked and the screen is closed; reopening the list shows whether the
        // state was kept.
        checkButton(items, "Sow sweet peas").performClick();
        items.finish();

        tapRow(checklists, "Spring jobs");
        Activity itemsAgain = open(nextStarted());
        settle();
        // The checked state is read from the toggle's content description, not from an image.
        assertEquals("Checked", checkButton(itemsAgain, "Sow sweet peas").getContentDescription());
        assertEquals("Unchecked", checkButton(itemsAgain, "Clean the pond").getContentDescription());
        // kept in the book's own database, Books/<bookId>/PapertrellExtras.sqlite
        try (SQLiteDatabase bookDb = SQLiteDatabase.openDatabase(
                FileUtils.getSDCardPathWithoutChecksumOf("PapertrellExtras.sqlite"), null, SQLiteDatabase.OPEN_READONLY);
                Cursor item = bookDb.rawQuery("select IsChecked from MA04_K1 where Name = ?", new String[] {"Sow sweet peas"})) {
            // IsChecked is stored as the text "TRUE", not as a number.
            assertTrue(item.moveToFirst());
            assertEquals("TRUE", item.getString(0));
        }

        itemsAgain.findViewById(R.id.btnAddNew).performClick();
        Activity addItem = open(nextStarted());
        // "clean the POND" differs from the existing "Clean the pond" only in letter case. The
        // refusal therefore shows that the duplicate check ignores case, and the form stays open
        // with the toast.
        views(addItem, EditText.class).get(0).setText("clean the POND");
        tap(addItem, "Save");
        assertFalse(addItem.isFinishing());
        assertEquals("Already Exists!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void bookmarkAddedFromAPageIsListedAndOpensThatPage() throws Exception {
        Activity page = book.openItem("Spring");
        // The link opens MA04Alert, whose message is carried in the "BundleExtra" bundle under
        // "Alert_Message".
        SampleBook.tapLink(page, "Bookmark this page");
        Intent alert = nextStarted();
        assertEquals(MA04Alert.class.getName(), alert.getComponent().getClassName());
        assertEquals(MA06.ALERT_BOOKMARK_ADDED, alert.getBundleExtra("BundleExtra").getString("Alert_Message"));
        page.finish();

        Activity bookmarks = book.openItem("Bookmarks");
        settle();
        // Tapping the bookmark row starts FF01 with the xpath of component instance F1.
        tapRow(bookmarks, "Spring");
        Intent target = nextStarted();
        assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", target.getComponent().getClassName());
        assertEquals("/app/components/component[@instanceId='F1']", target.getStringExtra("xpath"));
    }

    @Test
    public void typedMessageBecomesDotsAndDashes() throws Exception {
        Activity morse = book.openItem("Morse code");
        tap(morse, "Type a message");
        Activity message = open(nextStarted());
        assertTrue(message instanceof MorseCodeMessage);

        // Upper and lower case give the same code; letters are separated by a space and words by "
        // / ".
        views(message, EditText.class).get(0).setText("sos Help");
        settle();
        assertEquals("... --- ... / .... . .-.. .--.",
                ((TextView) message.findViewById(R.id.txtMessageMorseCode)).getText().toString());
    }

    @Test
    public void searchingAgainKeepsTheShownResultsUntilTheNewOnesArrive() throws Exception {
        Activity search = book.openItem("Search");
        settle();
        EditText term = search.findViewById(R.id.etSearch);
        ListView results = search.findViewById(R.id.lvFiltered);
        term.setText("path");
        search.findViewById(R.id.btnSearch).performClick();
        settle();
        assertEquals(2, results.getCount());

        // the next search's query runs at once; its rows reach the list on the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        term.setText("frogs");
        search.findViewById(R.id.btnSearch).performClick();
        // Right after the click the adapter still holds the earlier two rows. Only after settle
        // lets the main thread deliver the new rows does the list drop to one.
        assertEquals(2, results.getAdapter().getCount());
        settle();
        assertEquals(1, results.getCount());
    }

    @Test
    public void timerCountsDownAndFinishes() throws Exception {
        Activity timers = timersWithThreeSecondTimer("Tea");
        assertEquals("00:00:03", countdown(timers));

        // Starting the timer and running the started service already shows one tick gone. Each
        // idleFor then moves the main looper clock forward by whole seconds, one tick per second.
        tap(timers, "Start");
        SampleBook.runStartedServices();
        assertEquals("00:00:02", countdown(timers));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:01", countdown(timers));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:00", countdown(timers));
        // At zero the timer is removed from the running-timer map and its row's Status becomes 2.
        assertTrue(Ma10IntentService.mapRunningTimer.isEmpty());
        try (Cursor row = new DBProcessor(timers, 1).executeQuery("select Status from " + MA10.MA10_TABLE_NAME)) {
            assertTrue(row.moveToFirst());
            assertEquals(2, row.getInt(0));
        }
    }

    @Test
    public void timerWithAPercentSignInItsTitleIsListed() throws Exception {
        Activity timers = timersWithThreeSecondTimer("Tea 100%");
        // The caption must show the percent sign unchanged.
        assertEquals("Tea 100%", ((TextView) rows(timers.findViewById(R.id.lvContent)).get(0)
                .findViewById(R.id.tvCaption)).getText().toString());
    }

    @Test
    public void twelveHourTimerIsSavedAsTwelveHours() throws Exception {
        // Entering 12 on the hour picker must save as 12 hours and show "12:00:00".
        assertEquals("12:00:00", countdown(timersWithTimer("Bread", R.id.hour, 12)));
    }

    private Activity timersWithThreeSecondTimer(String title) throws Exception {
        return timersWithTimer(title, R.id.seconds, 3);
    }

    /**
     * Shared by the timer tests. It adds a timer through the add form and returns the timers
     * screen after the new row is listed first.
     */
    private Activity timersWithTimer(String title, int pickerId, int value) throws Exception {
        Activity timers = book.openItem("Timers");
        settle();
        timers.findViewById(R.id.btnAddNew).performClick();
        Intent addRequest = shadowOf(timers).peekNextStartedActivityForResult().intent;
        Activity addTimer = open(nextStarted());
        views(addTimer, EditText.class).get(0).setText(title);
        NumberPicker picker = addTimer.findViewById(pickerId);
        picker.setValue(value);
        // setValue does not notify the picker's listener, so the test calls the listener itself
        // with an old value of 0.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, value);
        tap(addTimer, "Add");
        // The add form's RESULT_OK is handed back by hand so the list reloads.
        shadowOf(timers).receiveResult(addRequest, Activity.RESULT_OK, null);
        settle();
        return timers;
    }

    @Test
    public void alarmFiresWithNotificationStopDialogAndSound() throws Exception {
        Activity timers = book.openItem("Timers");
        settle();
        // The alarm button switches the screen to alarms before a new one is added.
        timers.findViewById(MA10.BTN_ALARM_ID).performClick();
        timers.findViewById(R.id.btnAddNew).performClick();
        Intent addRequest = shadowOf(timers).peekNextStartedActivityForResult().intent;
        Activity addAlarm = open(nextStarted());
        views(addAlarm, EditText.class).get(0).setText("Water the roses");
        addAlarm.findViewById(R.id.llTimeLayout).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        Calendar at = (Calendar) day.clone();
        at.add(Calendar.MINUTE, 2);
        // The time is set two minutes ahead of now, so the alarm falls later on the same day in
        // most cases.
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(addAlarm, "Add");
        shadowOf(timers).receiveResult(addRequest, Activity.RESULT_OK, null);
        settle();

        AlarmManager alarms = (AlarmManager) timers.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The expected trigger is today at the chosen hour and minute with seconds at zero. For
        // example, at 10:15:42 the picker gets 10:17 and the expected trigger is 10:17:00. Both
        // sides are compared in whole seconds.
        day.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, at.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, 0);
        assertEquals(day.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        // Firing the alarm must post a notification whose text is the alarm title, start
        // Ma10StopAlarmDialog and start AlarmPlayerService.
        shadowOf(alarms).fireAlarm(alarm);
        settle();

        NotificationManager notifications = (NotificationManager) timers.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Water the roses", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Activity stopDialog = open(nextStarted());
        assertTrue(stopDialog instanceof Ma10StopAlarmDialog);
        List<Service> sound = SampleBook.runStartedServices();
        assertTrue(sound.get(0) instanceof AlarmPlayerService);
    }

    /**
     * Category items are UnitMainCategoryData and are matched by displayName; other items are
     * matched by toString. A missing name fails the test with an AssertionError.
     */
    private static int indexOf(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String shown = item instanceof UnitMainCategoryData ? ((UnitMainCategoryData) item).displayName : item.toString();
            if (shown.equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Only the laid-out rows of lvResults are searched, and each row is matched by tvName.
     */
    private static String result(Activity converter, String unit) {
        ListView results = converter.findViewById(R.id.lvResults);
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (unit.contentEquals(((TextView) row.findViewById(R.id.tvName)).getText())) {
                return ((TextView) row.findViewById(R.id.tvValue)).getText().toString();
            }
        }
        throw new AssertionError("no result for " + unit);
    }

    /**
     * Finds the item row by tvTitle and returns its btnToggle; it fails if no laid-out row has
     * that title.
     */
    private static MA04CheckButton checkButton(Activity items, String name) {
        for (View row : rows(items.findViewById(R.id.lvSavedTemplates))) {
            if (name.contentEquals(((TextView) row.findViewById(R.id.tvTitle)).getText())) {
                return row.findViewById(R.id.btnToggle);
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * Reads the first timer row's tvSubCaption, which holds the countdown as hh:mm:ss.
     */
    private static String countdown(Activity timers) {
        return ((TextView) rows(timers.findViewById(R.id.lvContent)).get(0).findViewById(R.id.tvSubCaption)).getText().toString();
    }

    /**
     * Returns only the children currently attached to the list, not every adapter item.
     */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
