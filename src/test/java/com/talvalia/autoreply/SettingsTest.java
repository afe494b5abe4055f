/*
 * Drives the settings screen of MainActivity under Robolectric by clicking its views and dialogs,
 * then checks stored preferences, posted notifications, toasts and files. Each test opens the
 * screen with App.open and acts through click and ok. Both let App.idle run queued work, so each
 * check sees the result of the action before it. Results are read back through Prefs, Vault,
 * License and EventLog. backUp and restore act as the system file picker: they answer the
 * activity's document intents with a file URI in the cache directory.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    /**
     * Read through its Robolectric shadow to see which notifications the app has posted.
     */
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    /**
     * Clicking alone is not enough, because work posted by the handler runs only when App.idle
     * drains the queue; the asserts that follow depend on it.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        App.idle();
    }

    /**
     * Presses the positive button and idles. A dialog that refuses its input can stay showing
     * afterwards, which callers check with isShowing.
     */
    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    @Test
    public void weeklySummaryAndItsTurnOffButtonAndTheHealthCheck() throws Exception {
        App.grant(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = App.open("settings");
        click(a, R.id.summaryShow);
        // Index 0 is used because the summary is the only notification posted by this point.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("📊 Auto Reply this week", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The turn-off button is taken to be the last action on the summary notification.
        Notification.Action off = n.actions[n.actions.length - 1];
        assertEquals("Turn off", off.title.toString());
        // Fires the action's PendingIntent as the shade would. The handler finishes later, so
        // await polls until the preference and the notification both change.
        off.actionIntent.send();
        App.await(() -> !prefs.summaryOn());
        App.await(() -> shadowOf(nm).getAllNotifications().isEmpty());
        // The switch does not follow the preference by itself, so the screen is refreshed before
        // its state is read.
        a.refresh();     // back on the screen
        assertFalse(((CompoundButton) a.findViewById(R.id.summaryOn)).isChecked());

        // Notification access has not been granted yet, so the first check warns; after granting
        // it, the same button reports that all is well.
        click(a, R.id.healthCheck);
        assertEquals("⚠️ Notification access is off", ShadowToast.getTextOfLatestToast());
        App.grantNotificationAccess();
        click(a, R.id.healthCheck);
        assertEquals("✅ Everything Auto Reply needs is working", ShadowToast.getTextOfLatestToast());
    }

    /** The owner backs up to a file, with this password and with or without the private inbox. */
    private Uri backUp(MainActivity a, File file, String password, boolean withInbox) {
        // The first checkbox in the dialog opts the private inbox into the backup; the two text
        // fields are the password and its repeat.
        click(a, R.id.backupNow);
        AlertDialog d = App.dialog();
        if (withInbox) App.all(d.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        List<EditText> pw = App.all(d.getWindow().getDecorView(), EditText.class);
        pw.get(0).setText(password);
        pw.get(1).setText(password);
        ok(d);
        // A refused password leaves the dialog open and no document is requested, so null signals
        // refusal to the caller.
        if (d.isShowing()) return null;                      // refused
        // The button starts a create-document request. Answering it with a cache-file URI makes
        // the app write the backup to that file.
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri uri = Uri.fromFile(file);
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    private void restore(MainActivity a, Uri uri) {
        click(a, R.id.restoreNow);
        // Restore asks for a document to open; the backup's URI is handed back as the chosen file.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        App.idle();
    }

    @Test
    public void backupWithAPasswordAndThePrivateInboxRestoresOnACleanInstall() throws Exception {
        MainActivity a = App.open("settings");
        prefs.setMessage("Back soon");
        Vault.add(ctx, Collections.singletonList(new Vault.Msg("Ann", "hi", 1000L)));
        // One trial day is stored so the restore can be told apart from a fresh trial, which has
        // 7.
        License.ownerSetTrialDaysLeft(ctx, 1);
        File file = new File(ctx.getCacheDir(), "backup.json");
        // A three-character password is refused, so no file is written.
        assertNull(backUp(a, file, "abc", true));            // too short: refused
        Uri uri = backUp(a, file, "secret1", true);
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
        // A password-protected backup marks itself with "encrypted":true in its JSON.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"encrypted\":true"));

        // A clean install: everything gone, a new trial.
        for (String f : new String[]{"settings", "license"}) ctx.getSharedPreferences(f, 0).edit().clear().commit();
        Vault.clear(ctx);
        // Clearing both preference files starts a new trial, which shows the full 7 days.
        assertEquals(7, License.daysLeft(ctx));
        restore(a, uri);
        // An encrypted backup asks for its password before anything is restored.
        AlertDialog pw = App.dialog();
        App.all(pw.getWindow().getDecorView(), EditText.class).get(0).setText("wrong");
        ok(pw);
        // A second dialog has to be confirmed before the outcome is shown; with the wrong password
        // the toast reports that nothing changed.
        ok(App.dialog());
        assertEquals("Wrong password — nothing was changed.", ShadowToast.getTextOfLatestToast());
        restore(a, uri);
        App.all(App.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("secret1");
        ok(App.dialog());
        ok(App.dialog());
        assertEquals("Back soon", prefs.message());
        assertEquals("hi", Vault.load(ctx).get(0).text);
        // The restored trial keeps its 1 day rather than the fresh 7.
        assertEquals(1, License.daysLeft(ctx));

        // Without a password, no private inbox.
        Vault.clear(ctx);
        // An empty password with the inbox box left unticked gives an unencrypted backup without
        // the private inbox.
        uri = backUp(a, new File(ctx.getCacheDir(), "plain.json"), "", false);
        restore(a, uri);
        // Only one confirmation is needed, because there is no password to ask for.
        ok(App.dialog());
        assertTrue(Vault.load(ctx).isEmpty());
    }

    @Test
    public void themeAndCustomLookChangeTheScreens() {
        MainActivity a = App.open("settings");
        click(a, R.id.themeDark);
        assertEquals(Themes.DARK, prefs.theme());
        assertTrue(Themes.isDark(ctx));
        // The dark page colour appears only on a newly opened screen, so a second activity is
        // opened to check the window background.
        MainActivity dark = App.open("settings");
        assertEquals(ctx.getColor(R.color.page_dark),
                ((android.graphics.drawable.ColorDrawable) dark.getWindow().getDecorView().getBackground()).getColor());
        // The custom look: its switch turns it on; a private contact's colour is picked on its card.
        prefs.setPrivateContacts(Collections.singletonList(new String[]{"Ann", "2035550142"}));
        View look = dark.findViewById(R.id.lookBox);
        // The first Switch inside lookBox is the custom-look toggle.
        App.all(look, android.widget.Switch.class).get(0).performClick();
        assertTrue(Look.on(ctx));
        MainActivity custom = App.open("settings");
        // The contact's colour row is the LinearLayout whose child count equals the palette
        // length; clicking the sixth dot stores colour index 5.
        LinearLayout annDots = App.all(custom.findViewById(R.id.lookBox), LinearLayout.class).stream()
                .filter(l -> l.getChildCount() == PrivateInboxActivity.PALETTE_BARS.length).findFirst().get();
        annDots.getChildAt(5).performClick();
        assertEquals(5, PrivateInboxActivity.colorIndex(custom, "Ann"));
    }

    @Test
    public void theAppLockAsksFirstAndCantBeTurnedOnWithoutAScreenLock() {
        // Locking with promptOpen cleared makes the next MainActivity show a biometric prompt and
        // hide its content until the user passes.
        AppLock.lock();
        AppLock.promptOpen = false;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.INVISIBLE, c.get().findViewById(android.R.id.content).getVisibility());
        // Cancelling the prompt ends the activity instead of revealing the screen.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        App.idle();
        assertTrue(c.get().isFinishing());
        AppLock.lock();
        MainActivity a = App.open("settings");
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.content).getVisibility());

        // The lock starts on here, so the first click turns it off.
        click(a, R.id.appLock);                        // off
        assertFalse(prefs.appLock());
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        click(a, R.id.appLock);                        // can't turn on again
        assertFalse(prefs.appLock());
        assertEquals("Set a screen lock or fingerprint on the phone first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentActivityListsFiltersAndClears() {
        prefs.addLog("📵 Blocked a call from 2035550101");
        prefs.addLog("Replied to Ann");
        MainActivity a = App.open("settings");
        LinearLayout rows = a.findViewById(R.id.logRows);
        // At least two rows are expected, since the log may hold entries besides the two added
        // here.
        assertTrue(rows.getChildCount() >= 2);
        // The filter chip is found by its tag "Blocked" rather than by its text.
        App.all(a.findViewById(R.id.logControls), TextView.class).stream()
                .filter(t -> "Blocked".equals(t.getTag())).findFirst().get().performClick();
        App.idle();
        // All row texts are joined into one string, so a single contains check can tell which
        // entries survived the filter.
        String shown = App.all(rows, TextView.class).stream().map(t -> t.getText().toString())
                .reduce("", (x, y) -> x + "\n" + y);
        assertTrue(shown.contains("Blocked a call"));
        assertFalse(shown.contains("Replied to Ann"));
        click(a, R.id.clearLog);
        ok(App.dialog());
        assertTrue(prefs.logEntries().isEmpty());
    }

    @Test
    public void theEventLogOpensFiltersAutoDeletesWithACopyAndClears() throws Exception {
        EventLog.add(ctx, "📵 Blocked a call from 2035550101");
        EventLog.add(ctx, "📩 Text from Ann · saved contact");
        MainActivity a = App.open("settings");
        click(a, R.id.openEventLog);
        // The button starts EventLogActivity; the test builds that activity from the captured
        // intent so it gets the same extras.
        Intent open = shadowOf(a).getNextStartedActivity();
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class, open).setup().get();
        assertTrue(String.join("\n", log.shown()).contains("Text from Ann"));
        App.withText(log.getWindow().getDecorView(), "Blocked").performClick();
        assertTrue(String.join("\n", log.shown()).contains("Blocked a call from 2035550101"));
        assertFalse(String.join("\n", log.shown()).contains("Text from Ann"));
        // After going back to All, the search "ANN" still finds the one matching entry, so the
        // search ignores case.
        App.withText(log.getWindow().getDecorView(), "All").performClick();
        App.all(log.getWindow().getDecorView(), EditText.class).get(0).setText("ANN");
        assertEquals(1, log.shown().size());

        // From "What it caught": a tile opens the log with its search filled in.
        EventLog.add(ctx, "🚫 Spam filter \"gift card\" matched (203) 555-0170: hidden");
        ProtectionActivity caught = Robolectric.buildActivity(ProtectionActivity.class).setup().get();
        View tile = App.withText(caught.getWindow().getDecorView(), "Spam filter matches");
        while (!tile.isClickable()) tile = (View) tile.getParent();
        tile.performClick();
        Intent search = shadowOf(caught).getNextStartedActivity();
        // The tile passes its search text to the log as the extra "q", and that search matches one
        // event.
        assertEquals("Spam filter", search.getStringExtra("q"));
        assertEquals(1, Robolectric.buildActivity(EventLogActivity.class, search).setup().get().shown().size());

        // Auto-delete events older than a day, with a copy first.
        java.io.File old = EventLog.file(ctx);
        // An entry dated far in the past, in the log's "date time  —  text" format, is written
        // before the existing lines so that it is older than a day.
        String aged = "2020-01-01 10:00:00  —  📵 Blocked a call from 2035550199\n";
        String all = new String(Files.readAllBytes(old.toPath()), "UTF-8");
        Files.write(old.toPath(), (aged + all).getBytes("UTF-8"));
        File copy = new File(ctx.getCacheDir(), "events.txt");
        copy.createNewFile();
        App.withText(log.getWindow().getDecorView(), "🧹 Auto-delete").performClick();
        AlertDialog d = App.dialog();
        // Choosing the copy's file starts a create-document request, answered here with the cache
        // file so the old entries are written there first.
        App.withText(d.getWindow().getDecorView(), "Choose the copy's file").performClick();
        Intent create = shadowOf(log).getNextStartedActivityForResult().intent;
        shadowOf(log).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        shadowOf(d.getListView()).performItemClick(1);       // 1 day
        ok(d);
        ok(App.dialog());                                    // "1 event … will be deleted now"
        // The old entry is now in the copy and gone from the log, so it was copied before it was
        // deleted.
        assertTrue(new String(Files.readAllBytes(copy.toPath()), "UTF-8").contains("2035550199"));
        assertFalse(String.join("\n", EventLog.readAll(ctx)).contains("2035550199"));

        App.withText(log.getWindow().getDecorView(), "Clear").performClick();
        ok(App.dialog());
        assertTrue(EventLog.readAll(ctx).isEmpty());
    }

    @Test
    public void theOwnerPinRefusesAWrongPinAndLocksOut() {
        MainActivity a = App.open("settings");
        // Five wrong PINs, from 12340 to 12344. The first four show the error on the field; the
        // fifth triggers the lockout.
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.aboutVersion).performLongClick();
            App.idle();
            AlertDialog d = App.dialog();
            EditText pin = App.all(d.getWindow().getDecorView(), EditText.class).get(0);
            pin.setText("1234" + i);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (i < 4) assertEquals("Wrong PIN", pin.getError().toString());
        }
        // One more attempt is refused with the 30-minute toast, and the license stays locked.
        a.findViewById(R.id.aboutVersion).performLongClick();
        assertEquals("Too many tries. Try again in 30 min.", ShadowToast.getTextOfLatestToast());
        assertFalse(License.unlocked(ctx));
    }
}
