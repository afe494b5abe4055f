/*
 * Robolectric tests of scheduled texts and birthday texts on the Schedule tab. Before each test,
 * open() grants SMS and contacts and opens the tab. form() fills the new-text dialog, save()
 * presses its positive button, and alarm() moves the only stored item's time to now and fires its
 * AlarmManager PendingIntent. Results are read back through Scheduled.load and the item's status,
 * App.texted() and the event log.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    private MainActivity a;

    @Before
    public void open() {
        App.grantSmsAndContacts();
        a = App.open("schedule");
    }

    /** Fills the New scheduled text form; returns it, not yet saved. */
    private AlertDialog form(String number, String text, int repeat) {
        a.findViewById(R.id.newScheduled).performClick();
        App.idle();
        AlertDialog d = App.dialog();
        List<EditText> boxes = App.all(d.getWindow().getDecorView(), EditText.class);
        boxes.get(0).setText(number);
        boxes.get(1).setText(text);
        // The repeat spinner index: the tests use 0 for a one-time text and 1 for daily.
        App.all(d.getWindow().getDecorView(), Spinner.class).get(0).setSelection(repeat);
        return d;
    }

    private static void save(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** Its time comes (the clock is moved by moving the text's time to now) and the alarm goes off. */
    private void alarm() throws Exception {
        // Works on the first stored item, so each test keeps only one in the list.
        Scheduled.Item it = only();
        it.when = System.currentTimeMillis();
        Scheduled.put(ctx, it);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Only the alarm whose intent carries this item's id in its "id" extra is sent; any others
        // are left alone.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(al.operation).getSavedIntent().getIntExtra("id", -1) == it.id) al.operation.send();
        }
    }

    private Scheduled.Item only() {
        return Scheduled.load(ctx).get(0);
    }

    @Test
    public void aScheduledTextGoesOutAtItsTimeAndIsListedAsSent() throws Exception {
        AlertDialog d = form("", "Dinner at 7", 0);
        save(d);
        assertTrue(d.isShowing());                     // no number: refused
        App.all(d.getWindow().getDecorView(), EditText.class).get(0).setText("(203) 555-0142");
        save(d);
        // Once saved with a number, the item is stored and waiting to be sent.
        assertTrue(only().pending());
        alarm();
        App.await(() -> "sent".equals(only().status));
        assertEquals("(203) 555-0142: Dinner at 7", App.texted());
        a.refresh();
        // The sent list shows the text inside curly quotes.
        App.withText(a.findViewById(R.id.sentList), "“Dinner at 7”");
    }

    @Test
    public void aRepeatingTextMovesOnSendsNowOnRequestAndATimePastIsRefused() throws Exception {
        save(form("(203) 555-0142", "Take your pills", 1));      // daily
        alarm();
        long first = only().when;
        App.await(() -> only().when > first);
        // A daily repeat moves the time forward by exactly 86,400,000 ms, one day.
        assertEquals(first + 86400_000L, only().when);
        assertEquals("(203) 555-0142: Take your pills", App.texted());
        a.refresh();
        App.withText(a.findViewById(R.id.scheduledList), "Send now").performClick();
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("(203) 555-0142: Take your pills", App.texted());

        AlertDialog d = form("(203) 555-0143", "Too late", 0);
        for (Button b : App.all(d.getWindow().getDecorView(), Button.class)) {
            // The time button is found by a label that looks like a clock time, such as "9:30".
            // Setting it to the current hour and minute gives a time that has already passed when
            // the form is saved.
            if (b.getText().toString().matches(".*\\d:\\d\\d.*")) b.performClick();
        }
        App.idle();
        Calendar c = Calendar.getInstance();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        t.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        save(d);
        assertEquals("Pick a time in the future.", ShadowToast.getTextOfLatestToast());
        // The refused form adds nothing, so only the daily text remains.
        assertEquals(1, Scheduled.load(ctx).size());
    }

    @Test
    public void withScheduledTextsOffNothingIsSent() throws Exception {
        save(form("(203) 555-0142", "Dinner at 7", 0));
        a.findViewById(R.id.scheduledOn).performClick();
        assertEquals(false, prefs.scheduledOn());
        alarm();
        App.await(() -> !only().pending());
        // With scheduled texts off, the alarm still runs but marks the item "paused" and sends
        // nothing.
        assertEquals("paused", only().status);
        assertEquals(null, App.texted());
    }

    @Test
    public void aBirthdayTextGoesOutOnTheDayAtTheChosenTimeToTheChosenPeople() {
        Contacts contacts = Contacts.install();
        Calendar today = Calendar.getInstance();
        // A yearless birthday in "--MM-DD" form set to today, e.g. "--03-07" on 7 March.
        String day = String.format(Locale.US, "--%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        contacts.get(contacts.add("Ann Lee", "(203) 555-0150")).birthday = day;
        contacts.get(contacts.add("Bob Ray", "(203) 555-0151")).birthday = day;
        a.findViewById(R.id.bdayOn).performClick();
        App.idle();
        a.findViewById(R.id.bdayTime).performClick();           // just after midnight
        App.idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(0, 0);
        t.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        a.findViewById(R.id.bdayChoose).performClick();         // only Ann
        App.idle();
        AlertDialog who = App.dialog();
        // Clicking list item 1 unchecks Bob, and the skip set then holds "2".
        shadowOf(who.getListView()).performItemClick(1);
        who.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(java.util.Collections.singleton("2"), prefs.bdaySkip());
        // The DAILY broadcast to ScheduledReceiver runs the birthday check; await polls the event
        // log until Ann's entry appears.
        ctx.sendBroadcast(new Intent("com.talvalia.autoreply.DAILY").setClass(ctx, ScheduledReceiver.class));
        App.await(() -> prefs.log().contains("🎂 Sent a birthday text to Ann Lee"));
        // The greeting uses the contact's first name only.
        assertEquals("(203) 555-0150: Happy birthday, Ann! 🎂🎉 Hope you have a great day!", App.texted());
        assertTrue(!prefs.log().contains("Bob Ray"));
    }
}
