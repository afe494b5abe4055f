/*
 * Robolectric tests of the auto-reply features on the Replies tab: the main switch and its
 * per-person cooldown, busy mode with set hours and chosen contacts, rotating versions with a
 * wait, vacation and driving modes, keyword rules, templates and the trial lock. Each test drives
 * MainActivity views by id through the click, type and toggle helpers, which idle the main looper
 * after each click so that saved settings are in place. It then feeds texts with text() and checks
 * messages.replies, the list of "name: reply" strings that were sent.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    private final Messages messages = new Messages(ctx);

    /**
     * Idles after the click so that any dialog, save or refresh it started has run before the next
     * step.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        App.idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the button so the caller can read isChecked, which shows whether the app accepted
     * the change or put the switch back.
     */
    private static CompoundButton toggle(Activity a, int id) {
        CompoundButton b = a.findViewById(id);
        b.performClick();
        App.idle();
        return b;
    }

    /**
     * Feeds one incoming text to the reply service and idles so that any immediate reply is
     * recorded.
     */
    private void text(String from, String body) {
        messages.receive(App.replyService(), from, body);
        App.idle();
    }

    @Test
    public void autoReplyToContactsGoesOutOnceThenTheCooldownHolds() {
        MainActivity a = App.open("replies");
        // Without Notification access the switch refuses to turn on.
        assertFalse(toggle(a, R.id.enabled).isChecked());
        assertFalse(prefs.enabled());
        text("Ann", "Lunch?");
        assertTrue(messages.replies.isEmpty());

        App.grantNotificationAccess();
        // Once access is granted, the same switch turns on and stays checked.
        assertTrue(toggle(a, R.id.enabled).isChecked());
        type(a, R.id.message, "In a meeting, call you back.");
        click(a, R.id.save);
        assertTrue(((TextView) a.findViewById(R.id.status)).getText().toString().startsWith("✅ On"));
        // Two texts from Ann bring a single reply, because the second arrives within the cooldown.
        text("Ann", "Lunch?");
        text("Ann", "Hello?");
        assertEquals(Arrays.asList("Ann: In a meeting, call you back."), messages.replies);
        // The cooldown is per person: Bob still gets one.
        text("Bob", "Hi");
        assertEquals(2, messages.replies.size());

        toggle(a, R.id.enabled);
        assertFalse(prefs.enabled());
        // With the switch off, a new sender gets no reply and the count stays at 2.
        text("Cal", "Hi");
        assertEquals(2, messages.replies.size());
    }

    @Test
    public void onlyWhenBusyDuringSetHoursAndOnlyToChosenPeople() {
        App.grantNotificationAccess();
        Contacts contacts = Contacts.install();
        long ann = contacts.add("Ann", "(203) 555-0142");
        MainActivity a = App.open("replies");
        toggle(a, R.id.enabled);
        click(a, R.id.modeBusy);
        assertEquals(Prefs.MODE_BUSY, prefs.mode());
        toggle(a, R.id.busyDnd);
        toggle(a, R.id.busySchedule);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 14:20 gives 14 * 60 + 20 = 860.
        int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Hours that are over for today: not busy, no reply.
        setTime(a, R.id.startTime, (min + 60) % 1440);
        // Start one hour ahead and end two hours ahead, both wrapped with % 1440. At 860 the
        // window is 920 to 980, so now lies outside it.
        setTime(a, R.id.endTime, (min + 120) % 1440);
        text("Ann", "Free now?");
        assertTrue(messages.replies.isEmpty());
        // Start moves to 30 minutes ago; adding 1440 keeps the value positive before the modulo.
        // At 860 the window becomes 830 to 980, which includes now.
        setTime(a, R.id.startTime, (min + 1440 - 30) % 1440);
        text("Ann", "Free now?");
        assertEquals(1, messages.replies.size());

        // Only Ann, picked from Contacts.
        toggle(a, R.id.contactsOnly);
        click(a, R.id.addContact);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The add button opens the system contact picker with ACTION_PICK; the result is fed back
        // the same way as in a real pick.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contacts.phoneUri(ann)));
        assertEquals("Ann", prefs.contacts().get(0)[0]);
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.contactList)).getChildCount());
        // Bob is not on the chosen list, so his text gets no reply.
        text("Bob", "Free now?");
        assertEquals(1, messages.replies.size());
    }

    /**
     * Opens the time picker from the given button and sets it from a minute count, e.g. 980
     * becomes 16:20, then confirms.
     */
    private static void setTime(Activity a, int button, int minutes) {
        click(a, button);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(minutes / 60, minutes % 60);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** The owner adds a second version on a rotation editor and sends them in order; its boxes. */
    private static List<EditText> secondVersionInOrder(Activity a, int rotId, String text) {
        View rot = a.findViewById(rotId);
        App.withText(rot, "+ Add another version").performClick();
        List<EditText> boxes = App.all(rot, EditText.class);
        boxes.get(boxes.size() - 1).setText(text);
        App.withText(rot, "In order (1 → 2 → 3 → 1…)").performClick();
        return boxes;
    }

    @Test
    public void rotatingVersionsAndAWaitBeforeSending() {
        App.grantNotificationAccess();
        MainActivity a = App.open("replies");
        toggle(a, R.id.enabled);
        type(a, R.id.message, "Version one");
        click(a, R.id.save);
        List<EditText> boxes = secondVersionInOrder(a, R.id.rotReply, "Version two");
        boxes.get(0).setText("5");   // the wait, in seconds
        App.idle();

        // With a 5-second wait, Ann's reply is not sent until the looper is advanced. Bob, who
        // texts afterwards, gets the second version in the rotation.
        text("Ann", "Hi");
        assertTrue(messages.replies.isEmpty());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        text("Bob", "Hi");
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Ann: Version one", "Bob: Version two"), messages.replies);
    }

    @Test
    public void vacationModeRepliesUntilItsEndDate() {
        App.grantNotificationAccess();
        MainActivity a = App.open("replies");
        type(a, R.id.vacationMessage, "Away until Monday.");
        assertTrue(toggle(a, R.id.vacationOn).isChecked());
        secondVersionInOrder(a, R.id.rotVacation, "Back on Monday.");
        click(a, R.id.vacationUntil);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // today is the last day
        a.refresh();
        text("Ann", "Hi");
        text("Bob", "Hi");
        // Rotation in order gives Ann the first vacation version and Bob the second.
        assertEquals(Arrays.asList("Ann: Away until Monday.", "Bob: Back on Monday."), messages.replies);
        // Past the end date the next refresh turns it off.
        prefs.setVacationUntil(System.currentTimeMillis() - 1000);
        a.refresh();
        assertFalse(prefs.vacationOn());
        // Vacation is off, so Cal gets no reply.
        text("Cal", "Hi");
        assertEquals(2, messages.replies.size());
    }

    @Test
    public void drivingModeRepliesWhileTheChosenCarIsConnectedUnlessPausedForTheTrip() {
        App.grantNotificationAccess();
        App.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        // A bonded device named "My Car" with a fixed address, so the car chooser lists it first.
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("My Car");
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        MainActivity a = App.open("replies");
        // The driving reply has its versions and wait too.
        App.withText(a.findViewById(R.id.rotDrive), "⏱ Wait before sending");
        toggle(a, R.id.driveOn);
        AlertDialog choose = App.dialog();
        // Item 0 is the one bonded car; confirming saves it as the driving-mode car.
        shadowOf(choose).clickOnItem(0);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(prefs.isDriveCar("00:11:22:33:44:55"));

        shadowOf(adapter).setEnabled(true);
        shadowOf(car).setConnected(true);
        // An ACL-connected broadcast for the chosen car, sent only to this app's package, switches
        // driving mode on.
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .setPackage(ctx.getPackageName()).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        App.idle();
        assertTrue(prefs.driveActive());
        text("Ann", "Where are you?");
        // No driving text was entered, so the reply is Prefs.DEFAULT_DRIVE.
        assertEquals(Arrays.asList("Ann: " + Prefs.DEFAULT_DRIVE), messages.replies);

        a.refresh();
        click(a, R.id.drivePause);     // "Not this trip"
        assertTrue(prefs.drivePaused());
        text("Bob", "Where are you?");
        // Paused for this trip, Bob gets no reply while the car is still connected.
        assertEquals(1, messages.replies.size());
    }

    @Test
    public void keywordAnswersAndTemplatesDroppedIntoAMessageBox() {
        App.grantNotificationAccess();
        MainActivity a = App.open("replies");
        // Turning keyword answers on with no rules yet opens the new-rule form, whose first box
        // holds the keywords and whose second holds the answer.
        toggle(a, R.id.keywordOn);     // no rules yet: the new-rule form opens
        AlertDialog form = App.dialog();
        List<EditText> fields = App.all(form.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(" hours ,open ");
        fields.get(1).setText("We're open 9 to 5.");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Keywords typed with stray spaces are stored trimmed and joined as "hours, open".
        assertEquals("hours, open", prefs.keywordRules().get(0)[0]);
        // The match ignores case, so "OPEN" in the text triggers the rule.
        text("Ann", "When are you OPEN today?");
        assertEquals(Arrays.asList("Ann: We're open 9 to 5."), messages.replies);

        click(a, R.id.tplMessage);
        // Item 2 of the template list is dropped into the main message box.
        shadowOf(App.dialog()).clickOnItem(2);
        assertEquals("Running about 10 minutes late.",
                ((EditText) a.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void onceTheTrialEndsTheBannerShowsAndThePaidTabsLock() {
        // Two days left shows the banner as "⏳ 2d"; at zero it becomes a lock.
        License.ownerSetTrialDaysLeft(ctx, 2);
        MainActivity a = App.open("replies");
        TextView banner = a.findViewById(R.id.trialBanner);
        assertEquals("⏳ 2d", banner.getText().toString());
        License.ownerSetTrialDaysLeft(ctx, 0);
        a.refresh();
        assertEquals("🔒", banner.getText().toString());
        // After the trial the paid cards and tabs give way to locked views, while the Settings tab
        // stays reachable.
        assertEquals(View.GONE, a.findViewById(R.id.cardVacation).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.repliesLocked).getVisibility());
        click(a, R.id.tabCalls);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageLocked).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pageCalls).getVisibility());
        click(a, R.id.tabSettings);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageSettings).getVisibility());
    }
}
