/*
 * Robolectric tests of the private-contact feature. A text from a contact added on the Private tab
 * is saved to the Vault rather than going down the normal reply path. It raises an alert that
 * opens PrivateInboxActivity, where the owner can answer it, pick a colour, delete it, set it to
 * vanish or auto-delete it. Each test starts with addAnn, so every later step relies on Ann being
 * the first entry of prefs.privateContacts. Incoming texts are fed through Messages.receive on the
 * ReplyService, and the results are checked through Vault.load, the messages.read and
 * messages.replies lists, and the NotificationManager shadow.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateTest {
    /**
     * Built fresh for each test from App.ctx(). prefs reads back what the activity saved, and
     * messages records which senders were marked read and which replies went out.
     */
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    private final Messages messages = new Messages(ctx);

    /** The owner adds Ann as a private contact from the Private tab's contact picker. */
    private MainActivity addAnn() {
        App.grantNotificationAccess();
        Contacts contacts = Contacts.install();
        long ann = contacts.add("Ann", "(203) 555-0142");
        MainActivity a = App.open("private");
        a.findViewById(R.id.addPrivate).performClick();
        // The add button starts a contact pick for a result. Handing back the phone URI of Ann's
        // row completes it as the picker would, and the app then stores her name as the first
        // private contact.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contacts.phoneUri(ann)));
        assertEquals("Ann", prefs.privateContacts().get(0)[0]);
        return a;
    }

    /**
     * Opens the private inbox with the "qs" extra set to "inbox:" plus the name, the same form of
     * launch that the alert and the tiles use, so the inbox opens on that person.
     */
    private PrivateInboxActivity inbox(String person) {
        return Robolectric.buildActivity(PrivateInboxActivity.class,
                new Intent().putExtra("qs", "inbox:" + person)).setup().get();
    }

    @Test
    public void aPrivateTextIsSavedMarkedReadAndAlertedAndTheAlertOpensTheInbox() {
        App.grant(Manifest.permission.POST_NOTIFICATIONS);
        // Clicking the "Hide it on the lock screen" option flips it, which is why the asserts
        // below expect the alert to be public on the lock screen.
        App.withText(addAnn().getWindow().getDecorView(), "Hide it on the lock screen").performClick();
        ReplyService svc = App.replyService();
        messages.receive(svc, "Ann", "Meet at 6?");
        // Two seconds of main-looper time let the delayed work started by receive finish before
        // the vault and notifications are checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Meet at 6?", Vault.load(ctx).get(0).text);
        assertEquals(Arrays.asList("Ann"), messages.read);
        assertEquals(0, svc.getActiveNotifications().length);     // Messages' own notification cleared
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        // The alert's title must not reveal the sender's name.
        assertFalse(alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Ann"));
        // Not hidden on the lock screen, as chosen, by the alert or its channel.
        assertEquals(Notification.VISIBILITY_PUBLIC, alert.visibility);
        assertEquals(NotificationManager.VISIBILITY_NO_OVERRIDE, nm.getNotificationChannel(alert.getChannelId()).getLockscreenVisibility());
        // The alert's tap intent launches MainActivity, which in turn starts PrivateInboxActivity,
        // so the test follows both hops and then builds the inbox from the second intent.
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivateInboxActivity.class.getName(), opened.getComponent().getClassName());
        PrivateInboxActivity box = Robolectric.buildActivity(PrivateInboxActivity.class, opened).setup().get();
        App.withText(box.getWindow().getDecorView(), "Meet at 6?");
        // Opening the inbox clears the alert.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void theInboxRepliesKeepsTheReplyPicksAColourAndDeletes() {
        addAnn();
        messages.receive(App.replyService(), "Ann", "Meet at 6?");
        PrivateInboxActivity box = inbox("Ann");
        View root = box.getWindow().getDecorView();
        // The first EditText in the inbox is the reply box. Send passes its text to the messaging
        // app as a reply to Ann.
        App.all(root, EditText.class).get(0).setText("Yes, see you");
        App.withText(root, "Send").performClick();
        App.idle();
        assertEquals(Arrays.asList("Ann: Yes, see you"), messages.replies);
        // The reply is stored as the second vault entry, after Ann's incoming text, and flagged
        // fromMe.
        Vault.Msg mine = Vault.load(ctx).get(1);
        assertTrue(mine.fromMe);
        assertEquals("Yes, see you", mine.text);
        root = box.getWindow().getDecorView();
        App.withText(root, "Yes, see you");

        // Long-press the person's tab to pick a colour.
        App.withText(root, "Ann").performLongClick();
        AlertDialog pick = App.dialog();
        // The colour picker row is the LinearLayout holding one dot per PALETTE_BARS entry.
        // Clicking the dot at index 3 stores colour 3 for Ann.
        LinearLayout dots = App.all(pick.getWindow().getDecorView(), LinearLayout.class).stream()
                .filter(l -> l.getChildCount() == PrivateInboxActivity.PALETTE_BARS.length).findFirst().get();
        dots.getChildAt(3).performClick();
        assertEquals(3, PrivateInboxActivity.colorIndex(box, "Ann"));
        // Without a pick, a person's colour is the same every time.
        assertEquals(PrivateInboxActivity.colorIndex(box, "Bob"), PrivateInboxActivity.colorIndex(box, " bob"));

        root = box.getWindow().getDecorView();
        // Delete asks for confirmation first. The positive button then removes Ann's messages,
        // which here are all the vault holds.
        App.withText(root, "🗑 Delete Ann's saved messages").performClick();
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(Vault.load(ctx).isEmpty());
    }

    @Test
    public void savedMessagesThatCantBeReadAreNotOverwritten() throws Exception {
        addAnn();
        Path vault = new File(ctx.getFilesDir(), "vault.json").toPath();
        // The vault file is cut off partway through a record, so it cannot be parsed. Receiving a
        // new text must leave these exact bytes on disk and not replace them with a file holding
        // only the new message.
        byte[] cut = "[{\"s\":\"Ann\",\"t\":\"kept\",\"w\":1},{\"s\":\"Ann\",\"t\":".getBytes(StandardCharsets.UTF_8);
        Files.write(vault, cut);
        messages.receive(App.replyService(), "Ann", "Meet at 6?");
        App.idle();
        assertArrayEquals(cut, Files.readAllBytes(vault));
    }

    @Test
    public void vanishingMessagesGoWhenDueThroughTheAlarm() {
        addAnn();
        // One entry two hours old and one from now, so a one-hour "after they arrive" rule removes
        // only the first.
        Vault.add(ctx, Collections.singletonList(new Vault.Msg("Ann", "old", System.currentTimeMillis() - 2 * 3600_000L)));
        Vault.add(ctx, Collections.singletonList(new Vault.Msg("Ann", "new", System.currentTimeMillis())));
        PrivateInboxActivity box = inbox("Ann");
        App.withText(box.getWindow().getDecorView(), "⏳ Vanishing messages: Off").performClick();
        AlertDialog d = App.dialog();
        shadowOf(d).clickOnItem(4);    // After they arrive — 1 hour
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The choice is stored as a mode and a number of minutes: 1 hour after arrival becomes
        // "arrive:60".
        assertEquals("arrive:60", Vanish.setting(ctx, "Ann"));
        App.withText(box.getWindow().getDecorView(), "⏳ Messages vanish 1 hour after they arrive");
        // Sent straight to ScheduledReceiver, the Vanish.ACTION broadcast runs the vanish pass.
        // await polls until that work has cut the vault down to one message.
        ctx.sendBroadcast(new Intent(Vanish.ACTION).setClass(ctx, ScheduledReceiver.class));
        App.await(() -> Vault.load(ctx).size() == 1);
        List<Vault.Msg> left = Vault.load(ctx);
        assertEquals(1, left.size());
        assertEquals("new", left.get(0).text);
    }

    @Test
    public void autoDeleteRemovesOlderPrivateMessages() {
        MainActivity a = addAnn();
        // One message 40 days old and one from today, so a 30-day limit keeps only "today".
        Vault.add(ctx, Arrays.asList(new Vault.Msg("Ann", "last month", System.currentTimeMillis() - 40 * 86400_000L),
                new Vault.Msg("Ann", "today", System.currentTimeMillis())));
        ((EditText) a.findViewById(R.id.privDeleteDays)).setText("30");
        // Turning auto-delete on asks for confirmation. The older message is removed once the
        // positive button is pressed.
        a.findViewById(R.id.privDeleteOn).performClick();
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(1, Vault.load(ctx).size());
        assertEquals("today", Vault.load(ctx).get(0).text);
        assertTrue(((TextView) a.findViewById(R.id.privDeleteStatus)).getText().toString().contains("30 days"));
    }

    @Test
    public void privateTextsAreNeverHiddenAsUnknownAndStopWithTheTrial() {
        App.grantSmsAndContacts();
        addAnn();
        prefs.setHideUnknown(true);
        prefs.setUnknownSwitch(true);
        // Hide-unknown is on, but the number in this formatted form still matches Ann's private
        // entry. So the text goes to the vault, is not added to History and gets no reply.
        messages.receive(App.replyService(), "(203) 555-0142", "private hello");
        App.idle();
        assertEquals(1, Vault.load(ctx).size());
        assertTrue(History.load(ctx).isEmpty());
        assertTrue(messages.replies.isEmpty());

        // With no trial days left, a further text from Ann is not saved, and the vault still holds
        // one message.
        License.ownerSetTrialDaysLeft(ctx, 0);
        messages.receive(App.replyService(), "Ann", "after the trial");
        App.idle();
        assertEquals(1, Vault.load(ctx).size());
    }
}
