/*
 * Robolectric tests of the health check, which compares what enabled features need against the
 * access granted. currentProblems returns the open problems as one comma-joined string. check
 * posts or clears a notification under NOTIFY_ID, writes to the event log and arms the next check
 * with an alarm. The weekly summary reports how many problems came up and whether they were fixed.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    private final Context ctx = App.ctx();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Test
    public void findsMissingNotificationAccessAndPostsThenClearsItsAlert() {
        // POST_NOTIFICATIONS is granted so that check can post its alert.
        App.grant(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("Notification access is off", Health.currentProblems(ctx));
        Health.check(ctx);
        Notification n = shadowOf(nm).getNotification(Health.NOTIFY_ID);
        assertNotNull(n);
        assertEquals("Notification access is off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The next check is armed.
        assertNotNull(shadowOf(ctx.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());

        App.grantNotificationAccess();
        Health.check(ctx);
        // Once access is on, the next check removes the alert and the problem list is empty.
        assertNull(shadowOf(nm).getNotification(Health.NOTIFY_ID));
        assertEquals("", Health.currentProblems(ctx));
    }

    @Test
    public void aProblemOnlyCountsWhileAFeatureNeedsIt() {
        App.grantNotificationAccess();
        Prefs p = new Prefs(ctx);
        p.setCallTextOn(true);
        // Call text needs SMS, so only that is reported; Contacts is also missing here but no
        // enabled feature needs it.
        assertEquals("SMS permission is missing", Health.currentProblems(ctx));
        Health.check(ctx);
        assertTrue(EventLog.readAll(ctx).get(0).endsWith("Health check: SMS permission is missing"));
        p.setCallTextOn(false);
        p.setStrangerOn(true);
        // Stranger screening needs call screening and Contacts but not SMS, so the list follows
        // the features that are on.
        assertEquals("call screening is not set, Contacts access is missing", Health.currentProblems(ctx));
    }

    @Test
    public void weeklySummarySaysTheWeeksProblemsWereFixed() {
        App.grant(Manifest.permission.POST_NOTIFICATIONS);
        Health.check(ctx);
        Health.check(ctx);       // the same problem still open counts once
        App.grantNotificationAccess();
        // Access was granted after two checks, so the summary counts one problem, now fixed, and
        // the week's count is back at 0 afterwards.
        Daily.showSummary(ctx, true);
        Notification n = shadowOf(nm).getAllNotifications().stream()
                .filter(x -> "summary".equals(x.getChannelId())).findFirst().get();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith("✅ Working — 1 problem this week, fixed"));
        assertEquals(0, Health.takeWeekProblems(ctx));
    }
}
