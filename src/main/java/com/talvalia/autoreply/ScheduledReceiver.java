/*
 * Handles every broadcast the app receives and routes it by its action string to scheduled
 * sending, Shield, Vanish, health checks, the weekly summary, or daily work. Any action not
 * matched, such as boot or an app update, re-arms all recurring timers. The work runs on a
 * background thread, and the broadcast is held open until that thread finishes.
 */
package com.talvalia.autoreply;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduledReceiver extends BroadcastReceiver {

    /**
     * Broadcasts with this action carry an int extra named "id" that picks which scheduled text to
     * send.
     */
    public static final String ACTION_SEND = "com.talvalia.autoreply.SEND_SCHEDULED";

    @Override
    public void onReceive(Context c, Intent intent) {
        final String action = intent.getAction();
        // goAsync so the system doesn't kill us if sending takes a moment
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                if (ACTION_SEND.equals(action)) {
                    // If the "id" extra is missing, -1 is passed to sendIfDue.
                    Scheduled.sendIfDue(c, intent.getIntExtra("id", -1));
                } else if ("com.talvalia.autoreply.SHIELD".equals(action)) {
                    Shield.onAction(c, intent);
                } else if ("com.talvalia.autoreply.VANISH".equals(action)) {
                    Vanish.sweep(c);
                } else if ("com.talvalia.autoreply.HEALTH_CHECK".equals(action)) {
                    Health.check(c);
                    // The health check runs first, then the event log and the preference log are
                    // pruned.
                    EventLog.autoPrune(c, false);
                    Prefs.pruneLogIfDue(c);
                } else if ("com.talvalia.autoreply.SUMMARY_OFF".equals(action)) {
                    new Prefs(c).setSummaryOn(false);
                    new Prefs(c).addLog("📊 Weekly summary turned off (from the notification)");
                    NotificationManager nm =
                        (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(Daily.SUMMARY_ID);
                    // Re-arms the daily timer once the summary is off.
                    Daily.scheduleNext(c);
                } else if ("com.talvalia.autoreply.DAILY".equals(action)) {
                    Daily.run(c);
                } else {
                    // BOOT / APP UPDATED / any other wake-up: re-wake every recurring
                    // timer so an update or restart can't silently stop scheduled texts,
                    // the daily summary, Vanish cleanup, or health checks.
                    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                        EventLog.add(c, "📱 Phone restarted");
                        // reset the driving state and re-check it right away
                        Driving.reset(c);
                        Driving.checkNow(c);
                    }
                    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                        EventLog.add(c, "⬆️ Auto Reply updated to version 10.02");
                    }
                    Scheduled.scheduleAll(c);
                    Daily.run(c);
                    // 3 × 60 × 1000 = 180000 ms, so the first health check is set three minutes
                    // out.
                    Health.schedule(c, 3l*60*1000);
                    Vanish.schedule(c);
                }
            } catch (Exception e) {
                // never swallow this silently
                new Prefs(c).addLog("⏰ Scheduled text error: " + e.getMessage());
            } finally {
                // This runs even after an exception, so the broadcast is always completed.
                pr.finish();
            }
        }).start();
    }
}
