/*
 * The health check: is everything the app needs still working? Each permission or role is only a
 * problem while a feature that needs it is on. A check logs each new problem once, adds it to this
 * week's tally (the weekly summary reports it), posts or clears the "needs fixing" notification,
 * and re-arms itself, so that the checks and the log pruning ScheduledReceiver runs with them keep
 * going.
 */
package com.talvalia.autoreply;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class Health {
    private Health() {}

    static final String ACTION = "com.talvalia.autoreply.HEALTH_CHECK";
    private static final String CHANNEL = "health";
    static final int NOTIFY_ID = 4545;
    // Four checks a day.
    private static final long EVERY_MS = 6 * 60 * 60 * 1000L;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("health", Context.MODE_PRIVATE);
    }

    /** Arms the next check after delayMs. */
    public static void schedule(Context c, long delayMs) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        // The fixed request code 93 makes each call replace the pending check.
        PendingIntent pi = PendingIntent.getBroadcast(c, 93,
                new Intent(c, ScheduledReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }

    /** "" when all is well, else the problems in a few words each, comma-joined. */
    public static String currentProblems(Context c) {
        Prefs p = new Prefs(c);
        List<String> out = new ArrayList<>();
        if (!QsTiles.notifAccess(c)) out.add("Notification access is off");
        boolean callFeature = p.strangerOn() || p.spoofOn() || (p.regionOn() && p.regionCalls())
                || (p.voicemailOn() && !p.getList(Prefs.VOICEMAIL).isEmpty())
                || (p.blockCallsOn() && !p.getList(Prefs.BLOCKED_CALLS).isEmpty());
        if (callFeature && !CallBlocker.isActive(c)) out.add("call screening is not set");
        boolean texting = p.callTextOn() || p.missedOn() || p.bdayOn();
        if (texting && !CallTextBack.canSend(c)) out.add("SMS permission is missing");
        boolean automation = p.archiveUnknown() || p.deleteUnknown() || p.spamUnknown()
                || (p.spamFiltersOn() && !Prefs.SPAM_HIDE.equals(p.spamAction()))
                || (!p.privateContacts().isEmpty() && (p.keepArchived() || p.autoArchiveOn()));
        if (automation && !ArchiveService.isOn()) out.add("screen automation is off");
        boolean contacts = p.bdayOn() || p.strangerOn() || !Prefs.MISSED_ALL.equals(p.missedWho())
                || !p.getList(Prefs.VOICEMAIL).isEmpty() || !p.getList(Prefs.BLOCKED_CALLS).isEmpty();
        if (contacts && !ContactFlags.granted(c)) out.add("Contacts access is missing");
        return String.join(", ", out);
    }

    /** Runs the check: log, tally, notification, next check. */
    public static void check(Context c) {
        String problems = currentProblems(c);
        SharedPreferences s = sp(c);
        String last = s.getString("last", "");
        int week = s.getInt("week", 0);
        // A problem counts once while it lasts; it is logged again only after it was fixed.
        for (String one : problems.isEmpty() ? new String[0] : problems.split(", ")) {
            if (!(", " + last + ", ").contains(", " + one + ", ")) {
                week++;
                EventLog.addOnce(c, "health:" + one, "⚠️ Health check: " + one);
            }
        }
        s.edit().putString("last", problems).putInt("week", week).apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) {
            if (problems.isEmpty() || !new Prefs(c).healthOn()) {
                nm.cancel(NOTIFY_ID);
            } else {
                if (nm.getNotificationChannel(CHANNEL) == null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL, "Health alerts",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setDescription("When something Auto Reply needs stops working");
                    nm.createNotificationChannel(ch);
                }
                PendingIntent open = PendingIntent.getActivity(c, 9,
                        new Intent(c, MainActivity.class).putExtra("openTab", "settings"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification n = new Notification.Builder(c, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setContentTitle("⚠️ Auto Reply needs fixing")
                        .setContentText(problems)
                        .setStyle(new Notification.BigTextStyle().bigText(problems))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build();
                try { nm.notify(NOTIFY_ID, n); } catch (SecurityException ignored) {}
            }
        }
        schedule(c, EVERY_MS);
    }

    /** How many problems were found since the last call; starts the tally anew. */
    public static int takeWeekProblems(Context c) {
        SharedPreferences s = sp(c);
        int n = s.getInt("week", 0);
        s.edit().putInt("week", 0).apply();
        return n;
    }
}
