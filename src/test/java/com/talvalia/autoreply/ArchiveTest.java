/*
 * Robolectric tests of chat archiving through the screen-automation service. Each test binds
 * ArchiveService against a MessagesScreen that holds named chats, then sets off archiving from a
 * button, the quick-settings tile, incoming messages, the spam shield, vanishing messages or
 * unlock events. It then drains the main looper and checks which chats the screen reports as
 * archived, deleted, blocked or reported. Access grants and opening MainActivity go through the
 * App helpers, and the service field lets the After method unbind whatever a test bound.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);
    /**
     * Set only by connect; it stays null in tests that never bind the service, which is why unbind
     * checks it.
     */
    private ArchiveService service;

    /** The owner turns on screen automation: Android binds the service. */
    private MessagesScreen connect(String... chats) {
        service = Robolectric.setupService(ArchiveService.class);
        // The connect callback is called by hand, as Android would after binding, before the
        // screen is attached to the service.
        service.onServiceConnected();
        return new MessagesScreen(service, chats);
    }

    @After
    public void unbind() {
        // Unbinds after every test so that a service bound in one test is not left connected for
        // the next.
        if (service != null) service.onUnbind(new Intent());
    }

    private static void work() {
        // Runs main-looper tasks due within the next 20 seconds of looper time, so work the
        // service posts with delays up to that long has finished before the asserts.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
    }

    private void privateContacts(String... names) {
        List<String[]> list = new java.util.ArrayList<>();
        // Each contact gets a number from its position in the list: the first becomes 2035550110
        // and the second 2035550111.
        for (String n : names) list.add(new String[]{n, "20355501" + (10 + list.size())});
        prefs.setPrivateContacts(list);
    }

    @Test
    public void archivesPrivateChatsFromTheTestButtonCountsThemAndShowsTheButtonsSeen() throws Exception {
        privateContacts("Ann");
        MessagesScreen screen = connect("Ann", "Bob");
        MainActivity a = App.open("private");
        // The owner's own cover picture.
        File pic = new File(ctx.getCacheDir(), "pic.png");
        // A 40×30 PNG, so the width check of 40 below shows that the picked file, not some
        // default, became the cover.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", pic);
        a.findViewById(R.id.coverPicture).performClick();
        // The cover button starts a picker for a result; answering it with the file's URI is how
        // the owner's choice arrives.
        Intent get = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        ImageView cover = a.findViewById(R.id.coverNow);
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        a.findViewById(R.id.testArchive).performClick();
        // Only Ann is on the private list, so the count is 1 although two chats are on screen.
        assertEquals("🗄️ archiving 1 private chat", ShadowToast.getTextOfLatestToast());
        work();
        // Ann moves from the chat list to the archived list, while Bob, who is not private, stays.
        assertEquals(Arrays.asList("Ann"), screen.archived);
        assertEquals(Arrays.asList("Bob"), screen.chats);
        assertEquals(1, Stats.get(ctx, "archived"));
        assertTrue(prefs.log().contains("a private contact's chat — archived"));
        // refresh reloads the screen so that the buttons recorded during the archive run are
        // shown.
        a.refresh();
        assertEquals("Buttons it saw last time: Archive, Delete, Block",
                ((TextView) a.findViewById(R.id.archiveButtons)).getText().toString());

        // After the trial the "archive" tile archives nothing.
        License.ownerSetTrialDaysLeft(ctx, 0);
        // Ann is put back on screen, so an archive that did run would show up as a second entry.
        screen.chats.add("Ann");
        // Starting MainActivity with the qs extra is how the tile's tap arrives.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("qs", "archive")).setup();
        assertEquals("🗄️ free trial ended", ShadowToast.getTextOfLatestToast());
        work();
        // Still only the first archive, because the tile refused once the trial ended.
        assertEquals(Arrays.asList("Ann"), screen.archived);
    }

    @Test
    public void unknownSendersChatsGoAsTheUnknownTabSays() {
        App.grantNotificationAccess();
        App.grantSmsAndContacts();
        MessagesScreen screen = connect("(203) 555-0142", "(203) 555-0143", "(203) 555-0144");
        MainActivity a = App.open("unknown");
        Messages messages = new Messages(ctx);
        // Each option is pressed just before the message it governs arrives, so the three numbers
        // show delete, then block with spam report, then archive.
        a.findViewById(R.id.unkDelete).performClick();
        messages.receive(App.replyService(), "(203) 555-0142", "Hi");
        work();
        a.findViewById(R.id.unkBlock).performClick();
        // Report spam is pressed together with block, which is why 0143 is also expected in the
        // reported list.
        a.findViewById(R.id.reportSpam).performClick();
        messages.receive(App.replyService(), "(203) 555-0143", "Hi");
        work();
        a.findViewById(R.id.unkArchive).performClick();
        messages.receive(App.replyService(), "(203) 555-0144", "Hi");
        work();
        assertEquals(Arrays.asList("(203) 555-0142"), screen.deleted);
        assertEquals(Arrays.asList("(203) 555-0143"), screen.blocked);
        assertEquals(Arrays.asList("(203) 555-0143"), screen.reported);
        assertEquals(Arrays.asList("(203) 555-0144"), screen.archived);
        assertTrue(prefs.log().contains("Unknown number (203) 555-0143: blocking and reporting spam"));
    }

    @Test
    public void spamFiltersAndTheShieldBlockAndVanishingDeletesTheChat() {
        App.grantNotificationAccess();
        App.grantSmsAndContacts();
        MessagesScreen screen = connect("(203) 555-0150", "(203) 555-0151", "Ann");
        prefs.setSpamFiltersOn(true);
        prefs.setSpamFilters(Collections.singletonList(new String[]{"text", "free cruise"}));
        // The filter text "free cruise" is expected to match "FREE cruise", so matching is checked
        // without regard to case.
        new Messages(ctx).receive(App.replyService(), "(203) 555-0150", "You won a FREE cruise!");
        work();
        // The shield's action carries its command in the do extra, here blocking the text chat of
        // one number.
        Shield.onAction(ctx, new Intent().putExtra("do", "blocktext:(203) 555-0151"));
        work();
        assertEquals(Arrays.asList("(203) 555-0150", "(203) 555-0151"), screen.blocked);
        // Every block is expected to come with a spam report.
        assertEquals(screen.blocked, screen.reported);

        privateContacts("Ann");
        // A message from two hours ago (7,200,000 ms) makes sweep find one chat due, and that chat
        // is then deleted on screen.
        Vault.add(ctx, Collections.singletonList(new Vault.Msg("Ann", "see you", System.currentTimeMillis() - 7200_000L)));
        Vanish.set(ctx, "Ann", "arrive:60", true);
        assertEquals(1, Vanish.sweep(ctx));
        work();
        assertEquals(Arrays.asList("Ann"), screen.deleted);
    }

    @Test
    public void withTheServiceOffEachRequestSaysSoAndNothingIsPressed() {
        // With no service bound, request returns the reason instead of acting, and
        // requestVanishDelete returns null.
        assertEquals("screen automation is off (Settings tab → Setup checklist)", ArchiveService.request(ctx, "Ann"));
        assertNull(ArchiveService.requestVanishDelete(ctx, "Ann", "2035550110"));
        App.grantNotificationAccess();
        App.grantSmsAndContacts();
        prefs.setArchiveUnknown(true);
        new Messages(ctx).receive(App.replyService(), "(203) 555-0142", "Hi");
        // An unknown sender's archive attempt is logged with the same reason rather than failing
        // silently.
        assertTrue(prefs.log().contains("Unknown number (203) 555-0142: screen automation is off"));
    }

    @Test
    public void archivesOnUnlockAllOrOnlyThoseShowingAndAgainOnLeavingAChat() {
        privateContacts("Ann", "Cid");
        MessagesScreen screen = connect("Ann", "Bob");
        prefs.setAutoArchiveOn(true);
        // With auto-archive on, an unlock archives only the private chats on screen: Ann is shown
        // and Cid is not, so the count is 1.
        ArchiveService.onScreenEvent(ctx, Intent.ACTION_USER_PRESENT);
        assertTrue(prefs.log().contains("Unlocked — archiving 1 private chat"));
        prefs.setAutoArchiveAll(true);
        // Archive-all counts both private contacts, giving 2, even though only one of their chats
        // is on screen.
        ArchiveService.onScreenEvent(ctx, Intent.ACTION_USER_PRESENT);
        assertTrue(prefs.log().contains("Unlocked — archiving 2 private chats"));
        assertTrue(prefs.lastAutoArchive() > 0);
        work();
        // Only one entry, because the first run took Ann off the screen and the second found
        // neither private chat there.
        assertEquals(Arrays.asList("Ann"), screen.archived);

        screen.chats.add("Ann");
        screen.openChat("Ann");
        // Leaving Ann's open chat archives it again under the default leave setting.
        screen.leaveChat();
        work();
        assertEquals(Arrays.asList("Ann", "Ann"), screen.archived);

        // With leave-archive limited to replies, opening and leaving keeps the count at 2; sending
        // before leaving raises it to 3.
        prefs.setLeaveArchiveAlways(false);     // only when I replied
        screen.chats.add("Ann");
        screen.openChat("Ann");
        screen.leaveChat();
        work();
        assertEquals(2, screen.archived.size());
        screen.openChat("Ann");
        screen.send();
        screen.leaveChat();
        work();
        assertEquals(3, screen.archived.size());
    }
}
