/*
 * Robolectric tests of the unknown-sender history and the allow list. A message from an unknown
 * number, received with the unknown switch on, is recorded as Received with its body.
 * recentlyContacted counts only entries for texts sent and matches numbers across formats, and a
 * history file that is cut short is left untouched when another entry is recorded. The allow list
 * matches phone numbers by digits and addresses regardless of case and surrounding spaces.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context ctx = App.ctx();

    @Test
    public void recordsWhatTheServicesReportAndRecentlyContactedReadsIt() throws Exception {
        App.grantNotificationAccess();
        App.grantSmsAndContacts();   // with Contacts access and no such contact, the number is unknown
        new Prefs(ctx).setUnknownSwitch(true);
        new Messages(ctx).receive(App.replyService(), "(203) 555-0142", "Is this the bakery?");
        // Runs the posted work that writes the history entry before it is loaded.
        App.idle();
        List<History.Entry> h = History.load(ctx);
        assertEquals(1, h.size());
        assertEquals("Received", h.get(0).action);
        assertEquals("Is this the bakery?", h.get(0).body);
        // Only what we sent counts as contact.
        assertFalse(CallBlocker.recentlyContacted(ctx, "+1 203 555 0142", 7));
        // Recorded as 2035550142, yet it is found for +1 203 555 0142 within 7 days.
        History.record(ctx, "2035550142", "Texted after missed call", "");
        assertEquals("Texted after missed call", History.load(ctx).get(0).action);
        assertTrue(CallBlocker.recentlyContacted(ctx, "+1 203 555 0142", 7));
        History.clear(ctx);
        assertTrue(History.load(ctx).isEmpty());

        // A history file that can't be read is left as it is.
        Path file = new File(ctx.getFilesDir(), "unknown_history.json").toPath();
        // A JSON array cut off in the middle of an entry; its bytes are compared afterwards to
        // show that record did not rewrite the file.
        byte[] cut = "[{\"n\":\"2035550142\",\"a\":\"Received\"},{\"n\":".getBytes(StandardCharsets.UTF_8);
        Files.write(file, cut);
        History.record(ctx, "2035550143", "Texted after missed call", "");
        assertArrayEquals(cut, Files.readAllBytes(file));
    }

    @Test
    public void allowListMatchesNumbersByDigitsAndAddressesWhateverTheirCase() {
        Prefs p = new Prefs(ctx);
        assertTrue(p.addAllowed("(203) 555-0142"));
        assertTrue(p.isAllowed("+1 203 555 0142"));
        // The same number in another format counts as already present, so addAllowed returns
        // false.
        assertFalse(p.addAllowed("203.555.0142"));
        assertTrue(p.addAllowed("Bob@Example.com"));
        // Case and surrounding spaces are ignored, while a bare name and a blank string match
        // nothing.
        assertTrue(p.isAllowed(" bob@example.COM "));
        assertFalse(p.isAllowed("Bob"));
        assertFalse(p.isAllowed("  "));
        // Removing the address in a different case still removes it, and the number is left on the
        // list.
        p.removeAllowed("BOB@example.com");
        assertFalse(p.isAllowed("bob@example.com"));
        assertTrue(p.isAllowed("2035550142"));
    }
}
