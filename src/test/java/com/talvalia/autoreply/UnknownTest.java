/*
 * Feeds texts to the app's reply service through Messages and checks what the unknown-sender
 * settings do with them. Messages posts each text to the listener as a conversation notification
 * and records the replies, read marks and archives that come back. Before each test, phone grants
 * notification access and the SMS and contacts permissions and adds one saved contact. Texts from
 * any other number count as unknown. Each outcome is read from the newest History entry, from
 * Messages' records, from Prefs and its log, or from posted notifications and started intents.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnknownTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    /**
     * Its constructor registers the receiver for the notification actions, so each test instance
     * starts with empty reply, read and archive lists.
     */
    private final Messages messages = new Messages(ctx);

    @Before
    public void phone() {
        App.grantNotificationAccess();
        App.grantSmsAndContacts();
        Contacts.install().add("Ann", "(203) 555-0100");
    }

    /**
     * Posts the text as a notification, then idles so the service has finished handling it before
     * the caller asserts.
     */
    private void text(String from, String body) {
        messages.receive(App.replyService(), from, body);
        App.idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        App.idle();
    }

    /** What History says happened to the newest text. */
    private String last() {
        // Entry 0 is the newest, so this gives the outcome of the last text sent.
        return History.load(ctx).get(0).action;
    }

    @Test
    public void onlyNumbersNotInContactsGetTheUnknownReplyAndOnlyWithItsSwitchOn() {
        MainActivity a = App.open("unknown");
        ((EditText) a.findViewById(R.id.unknownMessage)).setText("Who is this?");
        a.findViewById(R.id.saveUnknown).performClick();
        // Saving the message does not turn the reply on, so this first unknown text gets no reply.
        text("(203) 555-0142", "Hi");
        assertTrue(messages.replies.isEmpty());
        a.findViewById(R.id.unknownReplyOn).performClick();
        assertTrue(prefs.unknownSwitch());
        text("(203) 555-0143", "Hi");
        text("(203) 555-0100", "Hi, it's Ann");
        // Only the unknown number was answered, recorded as "sender: text"; the saved contact's
        // number got nothing.
        assertEquals(Arrays.asList("(203) 555-0143: Who is this?"), messages.replies);
        assertEquals("Received", last());
    }

    @Test
    public void thenHidesOrAsksScreenAutomationWhichSaysWhenItIsOff() {
        MainActivity a = App.open("unknown");
        a.findViewById(R.id.unkHide).performClick();
        assertTrue(prefs.hideUnknown());
        text("(203) 555-0142", "Hi");
        assertEquals("Hidden", last());
        // Hiding is done by pressing the conversation's Mark as read action, which Messages
        // records by sender.
        assertEquals(Arrays.asList("(203) 555-0142"), messages.read);
        a.findViewById(R.id.unkArchive).performClick();
        // Choosing archive clears hide, so only one of the two actions is on at a time.
        assertFalse(prefs.hideUnknown());
        assertTrue(prefs.archiveUnknown());
        text("(203) 555-0143", "Hi");
        assertEquals("Received", last());
        // With archive chosen, this text is recorded as Received and the log notes that screen
        // automation is off.
        assertTrue(prefs.log().contains("Unknown number (203) 555-0143: screen automation is off"));
    }

    @Test
    public void spamFiltersBlockPhrasesPrefixesAndCommonPhrasesButAlwaysAllowedPasses() {
        MainActivity a = App.open("unknown");
        // Turning filters on with an empty list offers the common phrases; the positive button
        // accepts them.
        click(a.getWindow().getDecorView(), R.id.spamOn);          // empty list: the common phrases are offered
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        click(a.getWindow().getDecorView(), R.id.addSpamNumber);
        AlertDialog d = App.dialog();
        App.all(d.getWindow().getDecorView(), EditText.class).get(0).setText("+44");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.spamHide).performClick();
        assertEquals(Prefs.SPAM_HIDE, prefs.spamAction());

        text("(203) 555-0150", "Your CAR WARRANTY is expiring");
        // The uppercase "CAR WARRANTY" matched the lowercase phrase, so matching ignores case.
        assertEquals("Spam filter \"car warranty\" (hidden)", last());
        text("+44 7700 900123", "hello");
        // The number prefix +44 matches a sender written with spaces.
        assertEquals("Spam filter number +44 (hidden)", last());
        a.findViewById(R.id.allowAdd).performClick();
        // The allowed number is typed with dots and still lets through "(203) 555-0151", whose
        // text holds a blocked phrase.
        App.all(App.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("203.555.0151");
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        text("(203) 555-0151", "about the car warranty");
        assertEquals("Received", last());
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.allowBox)).getChildCount());
    }

    @Test
    public void regionAndSuspiciousSendersAreStopped() {
        MainActivity a = App.open("unknown");
        a.findViewById(R.id.regionOn).performClick();
        a.findViewById(R.id.regionAddCode).performClick();
        App.all(App.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("415");
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The dialog's code is saved as the only entry in the region list.
        assertEquals(Arrays.asList("415"), prefs.regionCodes());
        text("+44 7700 900123", "hello");
        // The +44 sender and the 876 and 415 numbers each end up Blocked, while the 212 number
        // goes through.
        assertTrue(last().startsWith("Blocked: "));
        text("(876) 555-0100", "hello");
        assertTrue(last().startsWith("Blocked: "));
        text("(415) 555-0100", "hello");
        assertTrue(last().startsWith("Blocked: "));
        text("(212) 555-0100", "hello");
        assertEquals("Received", last());

        a.findViewById(R.id.susOn).performClick();
        a.findViewById(R.id.susNeighbor).performClick();
        a.findViewById(R.id.susLinks).performClick();
        a.findViewById(R.id.susMarketing).performClick();
        // The owner's own number is set so that 0198, one digit away from it, counts as a
        // look-alike.
        prefs.setMyNumber("(203) 555-0199");
        text("deals@shop.example", "hi");
        // An email sender is noted in the log rather than in History.
        assertTrue(prefs.log().contains("email sender — text from deals@shop.example"));
        text("(203) 555-0198", "hello neighbour");
        assertEquals("Blocked: look-alike number (blocked)", last());
        text("(312) 555-0100", "see www.example.com");
        assertEquals("Blocked: sent a link (blocked)", last());
        text("(312) 555-0101", "Big sale today. Reply STOP to opt out");
        assertEquals("Blocked: marketing text (blocked)", last());
        // A text blocked in Messages is unblocked on the phone's block list.
        Intent blockList = new Intent("android.telecom.action.MANAGE_BLOCKED_NUMBERS");
        // The phone's block-list screen is given a known intent, so the test can check that
        // Unblock opens exactly it.
        shadowOf(ctx.getSystemService(TelecomManager.class)).setManageBlockNumbersIntent(blockList);
        a.refresh();
        // After refresh, child 0 of the history list is the row for the marketing text blocked
        // last.
        View row = ((LinearLayout) a.findViewById(R.id.historyList)).getChildAt(0);
        App.withText(row, "🔓 Unblock").performClick();
        assertEquals(blockList, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void theShieldBlocksOrWarnsAndCodesAndAlertsAreLeftAlone() {
        App.grant(Manifest.permission.POST_NOTIFICATIONS);
        text("(203) 555-0160", "USPS: your parcel is held, pay now at usps-track.top/pay");
        assertTrue(last().startsWith("Blocked: scam score"));
        // With the score check set to "off", a text with the same kind of link is Received, yet a
        // notification is still posted about it.
        prefs.raw().edit().putString("shieldScore", "off").apply();
        text("(203) 555-0161", "photos from the trip: usps-track.top/a");
        assertEquals("Received", last());
        assertFalse(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        text("(203) 555-0162", "Your verification code is 482913");
        // A verification code is never acted on.
        assertEquals("Left alone (code/alert)", last());
    }

    @Test
    public void aLongCallFromAStrangerThatJustEndedIsCheckedAndItsCodesGuarded() {
        App.grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALL_LOG);
        PhoneApp.Calls calls = PhoneApp.Calls.install();
        App.replyService().onListenerConnected();
        // An incoming call that ended after 39 minutes, having started 40 minutes ago; the
        // listener is connected before the call is reported.
        calls.ended("(203) 555-0180", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 40 * 60_000L, 39 * 60);
        App.idle();
        // A code arriving just after that call brings a warning not to share it, alongside the
        // notice about the stranger's call.
        text("(203) 555-0181", "Your verification code is 482913");
        List<String> titles = new java.util.ArrayList<>();
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.contains("Call from (203) 555-0180 (not in your contacts)"));
        assertTrue(titles.contains("⚠️ Don't share this code with anyone"));
    }

    @Test
    public void historyRowsLookUpReportAndOptOut() {
        text("(203) 555-0142", "Is this the bakery?");
        MainActivity a = App.open("unknown");
        View row = ((LinearLayout) a.findViewById(R.id.historyList)).getChildAt(0);
        // withText serves as an assertion here: it finds the number and the quoted text in the
        // row.
        App.withText(row, "(203) 555-0142");
        // The text was not blocked, so its row has no Unblock button.
        assertTrue(App.all(row, TextView.class).stream().noneMatch(t -> "🔓 Unblock".contentEquals(t.getText())));
        App.withText(row, "“Is this the bakery?”");
        App.withText(row, "🔍 Look up").performClick();
        // The first lookup choice opens a VIEW intent whose address holds the number.
        shadowOf(App.dialog()).clickOnItem(0);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("2035550142") || web.getDataString().contains("203"));
        App.withText(row, "🚩 Report").performClick();
        assertTrue(App.dialog().isShowing());
        App.withText(row, "✋ Opt out").performClick();
        // Confirming the opt-out sends "STOP" by SMS to the sender.
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("STOP", shadowOf(ctx.getSystemService(SmsManager.class)).getLastSentTextMessageParams().getText());
        a.findViewById(R.id.clearHistory).performClick();
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(History.load(ctx).isEmpty());
    }

    @Test
    public void whatItCaughtCountsTheCatches() {
        MainActivity a = App.open("unknown");
        // The header starts at 0 catches this week, and the same view is checked again after
        // refresh.
        TextView head = App.withText(a.findViewById(R.id.cardShield), "🛡️ See what it caught  ·  0 this week ›");
        prefs.setSpamFiltersOn(true);
        // A filter of type "text" holding the phrase "gift card", so the next text is caught as
        // spam while the following one is scored as a scam.
        prefs.setSpamFilters(Arrays.<String[]>asList(new String[]{"text", "gift card"}));
        text("(203) 555-0170", "Claim your gift card");
        text("(203) 555-0171", "USPS: your parcel is held, pay now at usps-track.top/pay");
        a.refresh();     // back on the screen
        assertEquals("🛡️ See what it caught  ·  2 this week ›", head.getText().toString());
        long now = System.currentTimeMillis();
        // The window runs from a day ago to a millisecond after now, so both catches just made
        // fall inside it.
        Map<String, Integer> caught = ProtectionActivity.counts(ctx, now - 86400_000L, now + 1);
        assertEquals(Integer.valueOf(1), caught.get("spam"));
        assertEquals(Integer.valueOf(1), caught.get("scam"));
        assertEquals(2, ProtectionActivity.total(caught));
    }
}
