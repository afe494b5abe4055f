/*
 * Robolectric tests of call screening and of the texts sent after calls. Before each test the
 * owner grants notification access, SMS and contacts, two contacts are added to the Contacts
 * fixture, and CallBlocker is bound. Tests then change options by tapping the Calls tab and
 * simulate calls with PhoneApp.ring, which returns the CallResponse, or with PhoneApp.missedCall.
 * Outcomes are read from the response flags, the contacts' own columns, History entries, the event
 * log and the last SMS sent.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telecom.CallScreeningService.CallResponse;
import android.telecom.Connection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    private Contacts contacts;
    /**
     * The contact ids returned by add, used by pick and by contacts.get to read a contact's
     * columns.
     */
    private long bob, cid;
    private CallBlocker blocker;

    @Before
    public void phone() {
        App.grantNotificationAccess();
        App.grantSmsAndContacts();
        contacts = Contacts.install();
        bob = contacts.add("Bob", "(203) 555-0101");
        cid = contacts.add("Cid", "(203) 555-0102");
        blocker = Robolectric.setupService(CallBlocker.class);
    }

    /** The owner picks a contact into a Calls-tab list. */
    private void pick(MainActivity a, int button, long contact) {
        a.findViewById(button).performClick();
        // The list button starts a contact picker; answering it with the contact's phone URI is
        // how a pick arrives.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contacts.phoneUri(contact)));
    }

    /**
     * Outcomes are told apart by flags: blocked rejects the call and skips the call log, voicemail
     * rejects it but logs it, and rang neither rejects nor silences.
     */
    private static boolean blocked(CallResponse r) { return r.getDisallowCall() && r.getSkipCallLog(); }
    private static boolean voicemail(CallResponse r) { return r.getDisallowCall() && !r.getSkipCallLog(); }
    private static boolean rang(CallResponse r) { return !r.getDisallowCall() && !r.getSilenceCall(); }

    @Test
    public void blockAndVoicemailListsWithTheContactsFlagsAndPauses() {
        MainActivity a = App.open("calls");
        pick(a, R.id.addBlock, bob);
        pick(a, R.id.addVoicemail, cid);
        // Both lists are expected to set the contact's send_to_voicemail column to 1.
        assertEquals(1, contacts.get(bob).columns.get("send_to_voicemail"));
        assertEquals(1, contacts.get(cid).columns.get("send_to_voicemail"));
        assertTrue(blocked(PhoneApp.ring(blocker, "(203) 555-0101")));
        // History.load puts the newest entry first, so get(0) is the call just made.
        assertEquals("Call blocked", History.load(ctx).get(0).action);
        // Cid is dialled as 203-555-0102 here and as 2035550102 below, yet he still matches his
        // saved (203) 555-0102.
        assertTrue(voicemail(PhoneApp.ring(blocker, "203-555-0102")));
        assertEquals("Call sent to voicemail", History.load(ctx).get(0).action);
        assertTrue(prefs.log().contains("📞 Sent a call to voicemail from 203-555-0102"));

        // Silent mode lets a voicemail-list call ring without sound: the contact's voicemail flag
        // goes back to 0 and his ringtone points at the app's silence sound.
        a.findViewById(R.id.vmSilent).performClick();
        assertTrue(PhoneApp.ring(blocker, "2035550102").getSilenceCall());
        assertEquals(0, contacts.get(cid).columns.get("send_to_voicemail"));
        assertTrue(((String) contacts.get(cid).columns.get("custom_ringtone")).endsWith("/" + R.raw.silence));
        a.findViewById(R.id.vmStraight).performClick();
        // Straight-to-voicemail mode clears the custom ringtone again.
        assertNull(contacts.get(cid).columns.get("custom_ringtone"));

        // Turning blocking off pauses it, so Bob rings and his voicemail flag is cleared.
        a.findViewById(R.id.blockCallsOn).performClick();       // paused
        assertTrue(rang(PhoneApp.ring(blocker, "(203) 555-0101")));
        assertEquals(0, contacts.get(bob).columns.get("send_to_voicemail"));
        // A pause running until a minute from now lets Cid through as well, though he is still on
        // the voicemail list.
        prefs.setPauseUntil(System.currentTimeMillis() + 60_000);
        assertTrue(rang(PhoneApp.ring(blocker, "(203) 555-0102")));

        // Taken off a list, a contact's flags go back off.
        a.findViewById(R.id.blockCallsOn).performClick();
        // With blocking back on and silent mode chosen, both contacts carry settings for the
        // removals below to undo.
        a.findViewById(R.id.vmSilent).performClick();
        // Removing Bob clears his voicemail flag, and removing Cid, the only voicemail-list row,
        // clears his silence ringtone.
        remove(a, R.id.blockList);
        assertEquals(0, contacts.get(bob).columns.get("send_to_voicemail"));
        remove(a, R.id.voicemailList);
        assertNull(contacts.get(cid).columns.get("custom_ringtone"));
    }

    /** The owner taps ✕ on a list's first row and confirms. */
    private static void remove(MainActivity a, int list) {
        // The row's ✕ is found by its text; the confirm dialog's positive button does the removal,
        // and idle runs what it posts.
        App.withText(((LinearLayout) a.findViewById(list)).getChildAt(0), "✕").performClick();
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    @Test
    public void callersNotInContactsWithTheirExceptions() {
        MainActivity a = App.open("calls");
        // Screening non-contacts sends them to voicemail by default, while Bob's number, a
        // contact, still rings.
        a.findViewById(R.id.strangerOn).performClick();
        assertTrue(voicemail(PhoneApp.ring(blocker, "(415) 555-0100")));
        assertTrue(rang(PhoneApp.ring(blocker, "(203) 555-0101")));      // a contact
        a.findViewById(R.id.strangerBlock).performClick();
        assertTrue(blocked(PhoneApp.ring(blocker, "(415) 555-0110")));
        a.findViewById(R.id.strangerSilent).performClick();
        assertTrue(PhoneApp.ring(blocker, "(415) 555-0111").getSilenceCall());
        // Back to voicemail, so the exceptions below are checked against that mode.
        a.findViewById(R.id.strangerVoicemail).performClick();

        prefs.addAllowed("(415) 555-0120");
        assertTrue(rang(PhoneApp.ring(blocker, "(415) 555-0120")));
        // A History entry for a text sent to this number counts as recent contact and lets the
        // call ring.
        History.record(ctx, "(415) 555-0121", "Texted after missed call", "");
        assertTrue(rang(PhoneApp.ring(blocker, "(415) 555-0121")));      // texted lately
        // With the repeat exception on, the first call from 0122 goes to voicemail and an
        // immediate second call rings.
        a.findViewById(R.id.strangerRepeat).performClick();
        assertTrue(voicemail(PhoneApp.ring(blocker, "(415) 555-0122")));
        assertTrue(rang(PhoneApp.ring(blocker, "(415) 555-0122")));      // called again at once
        // A let-ring window until a minute from now lets an unknown caller through.
        prefs.setLetRingUntil(System.currentTimeMillis() + 60_000);
        assertTrue(rang(PhoneApp.ring(blocker, "(415) 555-0123")));
    }

    @Test
    public void spoofedCallsAndTheRegionFilterForCalls() {
        MainActivity a = App.open("calls");
        // Spoof screening with the unverified and look-alike checks on; the owner's number for the
        // look-alike check is stored by the call-text Save button.
        a.findViewById(R.id.spoofOn).performClick();
        a.findViewById(R.id.spoofUnverified).performClick();
        a.findViewById(R.id.spoofNeighbor).performClick();
        ((EditText) a.findViewById(R.id.spoofMyNumber)).setText("(203) 555-0199");
        a.findViewById(R.id.saveCallText).performClick();           // any Save keeps the boxes
        assertEquals("(203) 555-0199", prefs.myNumber());
        // A failed caller-ID verification is blocked, while a not-verified one goes to voicemail.
        assertTrue(blocked(PhoneApp.ring(blocker, "(415) 555-0130", Connection.VERIFICATION_STATUS_FAILED)));
        assertTrue(voicemail(PhoneApp.ring(blocker, "(415) 555-0131", Connection.VERIFICATION_STATUS_NOT_VERIFIED)));
        // A number close to the owner's is sent to voicemail as a look-alike, while a number from
        // another area code rings.
        assertTrue(voicemail(PhoneApp.ring(blocker, "(203) 555-0132")));
        assertEquals("Call sent to voicemail (look-alike number)", History.load(ctx).get(0).action);
        assertTrue(rang(PhoneApp.ring(blocker, "(415) 555-0133")));

        prefs.setRegionOn(true);
        // With the region filter on, a +44 number is blocked and the History action gives the
        // reason in parentheses.
        assertTrue(blocked(PhoneApp.ring(blocker, "+44 20 7946 0000")));
        assertTrue(History.load(ctx).get(0).action.startsWith("Call blocked ("));
    }

    @Test
    public void textAfterVoicemailToEveryoneOrChosenOncePerWait() {
        MainActivity a = App.open("calls");
        pick(a, R.id.addVoicemail, cid);
        pick(a, R.id.addVoicemail, bob);
        a.findViewById(R.id.callTextOn).performClick();
        ((EditText) a.findViewById(R.id.callTextMessage)).setText("Busy — I'll call back.");
        a.findViewById(R.id.saveCallText).performClick();
        // Cid is on the voicemail list, so his call draws the saved text.
        PhoneApp.ring(blocker, "(203) 555-0102");
        assertEquals("(203) 555-0102: Busy — I'll call back.", App.texted());
        // The text's entry is at index 1, so one more entry for the same call was recorded after
        // it.
        assertEquals("Texted after voicemail", History.load(ctx).get(1).action);
        // A second call right away sends no text: one text per wait.
        PhoneApp.ring(blocker, "(203) 555-0102");
        assertNull(App.texted());

        // The status line describes the everyone mode before the switch to chosen callers.
        assertTrue(((TextView) a.findViewById(R.id.callTextStatus)).getText().toString()
                .contains("the people on your Send-to-voicemail list get this text"));
        a.findViewById(R.id.callTextChosen).performClick();
        pick(a, R.id.callTextChoose, cid);
        // In chosen mode only Cid was picked, so Bob gets no text although he is on the voicemail
        // list.
        PhoneApp.ring(blocker, "(203) 555-0101");      // Bob isn't chosen
        assertNull(App.texted());
    }

    @Test
    public void textAfterAMissedCallForTheChosenCallersAndOnlyWhenBusy() {
        MainActivity a = App.open("calls");
        ReplyService listener = App.replyService();
        a.findViewById(R.id.missedOn).performClick();
        PhoneApp.missedCall(ctx, listener, "(415) 555-0140");
        // With no other option set, the default missed-call message goes to any caller.
        assertEquals("(415) 555-0140: " + Prefs.DEFAULT_MISSED, App.texted());
        assertEquals("Texted after missed call", History.load(ctx).get(0).action);

        a.findViewById(R.id.missedContacts).performClick();
        // In contacts-only mode a non-contact gets nothing, while a caller given by name is
        // matched to Bob and texted at his number.
        PhoneApp.missedCall(ctx, listener, "(415) 555-0141");      // not a contact
        assertNull(App.texted());
        PhoneApp.missedCall(ctx, listener, "Bob");                 // a contact, by name
        assertEquals("(203) 555-0101: " + Prefs.DEFAULT_MISSED, App.texted());

        a.findViewById(R.id.missedAll).performClick();
        // In busy-only mode no text goes out while the owner is not busy, and the log gives the
        // reason.
        a.findViewById(R.id.missedBusy).performClick();
        PhoneApp.missedCall(ctx, listener, "(415) 555-0142");
        assertNull(App.texted());
        assertTrue(prefs.log().contains("no text (you're not busy right now)"));

        // Vacation's message stands in for the missed-call text.
        a.findViewById(R.id.missedBusy).performClick();
        // With vacation on and covering unknown senders, the vacation message replaces the
        // missed-call text.
        prefs.setVacationOn(true);
        prefs.setVacationUnknown(true);
        PhoneApp.missedCall(ctx, listener, "(415) 555-0143");
        assertEquals("(415) 555-0143: " + Prefs.DEFAULT_VACATION, App.texted());
    }
}
