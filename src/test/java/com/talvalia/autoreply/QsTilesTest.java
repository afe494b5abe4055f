/*
 * Robolectric tests of the Quick Settings tiles: each tile service is started and clicked once,
 * then Prefs or the launch the tile left behind is checked. A tile that can change its setting
 * does so directly. A tile that cannot turn on yet, and each action tile, instead registers a
 * PendingIntent for MainActivity whose request code is the action string's hashCode. opened()
 * looks that PendingIntent up, and the test runs its intent through MainActivity to see the action
 * carried out.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QsTilesTest {
    private final Context ctx = App.ctx();
    private final Prefs prefs = new Prefs(ctx);

    /**
     * Creates the tile through Robolectric's service lifecycle, clicks it once and returns it so
     * its tile state can be read.
     */
    private static <T extends QsTiles.Base> T tap(Class<T> tile) {
        T t = Robolectric.setupService(tile);
        t.onClick();
        return t;
    }

    /** The launch of the app that a tile handed to the system for this action, or null. */
    private Intent opened(String action) {
        // With FLAG_NO_CREATE the call only finds an existing PendingIntent, so null means no tile
        // asked to open the app for this action. The request code has to be action.hashCode() to
        // match the tile's.
        PendingIntent pi = PendingIntent.getActivity(ctx, action.hashCode(), new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pi == null ? null : shadowOf(pi).getSavedIntent();
    }

    @Test
    public void eachTileTogglesItsSetting() {
        App.grantNotificationAccess();
        tap(QsTiles.AutoReply.class);
        assertTrue(prefs.enabled());
        tap(QsTiles.Vacation.class);
        assertTrue(prefs.vacationOn());
        tap(QsTiles.PrivateInbox.class);
        // The private inbox and blocked calls tiles read as off after one tap, so each flips a
        // setting that was on.
        assertFalse(prefs.privateOn());
        tap(QsTiles.BlockedCalls.class);
        assertFalse(prefs.blockCallsOn());
        QsTiles.PauseAll pause = tap(QsTiles.PauseAll.class);
        assertTrue(prefs.paused());
        // The pause tile shows STATE_ACTIVE while everything is paused.
        assertEquals(Tile.STATE_ACTIVE, pause.getQsTile().getState());
        // The master tile: paused → back to normal (vacation off too) → vacation → paused.
        tap(QsTiles.Master.class);
        assertFalse(prefs.paused());
        assertFalse(prefs.vacationOn());
        tap(QsTiles.Master.class);
        assertTrue(prefs.vacationOn());
        tap(QsTiles.LetRing.class);
        assertTrue(prefs.letRing());
        // Notification access was granted, so the auto-reply tile turned on directly and left no
        // launch for the replies tab.
        assertNull(opened("tab:replies"));
        // The blocked-calls change is written to the event log together with its source.
        assertTrue(prefs.log().contains("Block calls turned off (Quick Settings)"));
    }

    @Test
    public void tilesThatCantTurnOnYetOpenTheAppOnTheRightTab() {
        tap(QsTiles.AutoReply.class);              // no Notification access yet
        assertFalse(prefs.enabled());
        // The refused tile opens the app with openTab set to "replies", the tab where access can
        // be granted.
        assertEquals("replies", opened("tab:replies").getStringExtra("openTab"));
        tap(QsTiles.Strangers.class);              // not the call-screening app
        assertFalse(prefs.strangerOn());
        assertEquals("calls", opened("tab:calls").getStringExtra("openTab"));
        tap(QsTiles.Spoofed.class);
        // The spoofed-calls tile is refused as well; only the setting is checked.
        assertFalse(prefs.spoofOn());
    }

    @Test
    public void actionTilesOpenTheAppWhichCarriesTheActionOut() {
        tap(QsTiles.EventLogTile.class);
        Intent log = opened("eventLog");
        assertEquals("eventLog", log.getStringExtra("qs"));
        // MainActivity reads the "qs" extra "eventLog" and starts EventLogActivity itself.
        Activity a = Robolectric.buildActivity(MainActivity.class, log).setup().get();
        assertEquals(EventLogActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        tap(QsTiles.LookUpLast.class);
        Robolectric.buildActivity(MainActivity.class, opened("lookUpLast")).setup();
        // With no unknown calls in the log, the look-up action ends in this toast.
        assertEquals("No calls from unknown numbers in the log yet", ShadowToast.getTextOfLatestToast());

        tap(QsTiles.ArchivePrivate.class);
        Robolectric.buildActivity(MainActivity.class, opened("archive")).setup();
        // Archiving needs screen automation; while it is off, the app explains this in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("screen automation is off"));
    }
}
