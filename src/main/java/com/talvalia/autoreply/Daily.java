/*
 * Runs the daily jobs (birthday alerts and deletion of aged private messages) and the
 * Sunday-evening weekly summary from one shared alarm. run checks each job against its enabled
 * flag, its time of day and a per-job stamp of the last day it ran, then calls scheduleNext to arm
 * the earliest upcoming event among the enabled jobs. Because a stamp is written before its job
 * runs, a late, early or repeated tick can't run a job twice on the same day. showSummary is also
 * reachable with weekly=false, which posts the live state without closing out the week.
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

import java.util.Calendar;
import java.util.Map;

/**
 * The once-a-week / once-a-day stuff, driven by one alarm set for the next
 * due event:
 *  - the weekly "your week" summary notification (Sunday evening)
 *  - deleting aged private messages
 *  - today's birthday alerts
 * Each runs at most once per day, so overlapping ticks never double-act.
 */
public class Daily {

    public static final String ACTION = "com.talvalia.autoreply.DAILY";
    public static final String ACTION_SUMMARY_OFF = "com.talvalia.autoreply.SUMMARY_OFF";
    private static final String CHANNEL = "summary";
    /**
     * The summary notification's ID, so each new post replaces the previous one.
     */
    static final int SUMMARY_ID = 4343;

    /** The weekly summary posts at/after this hour on Sunday — the once a week cadence. */
    private static final int SUMMARY_HOUR = 18; // 6 PM

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("daily", Context.MODE_PRIVATE);
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        // Day-of-year is at most 366, so year*1000 plus it gives each calendar day a distinct
        // number that grows over time; it is compared against the stored stamps.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    /** Run everything that's due, then re-arm the next tick. */
    public static synchronized void run(Context c) {
        Prefs p = new Prefs(c);
        SharedPreferences s = sp(c);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 9:30 gives 570, the same unit as the birthday setting.
        int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        if (p.bdayOn() && min >= p.bdayMinute() && s.getInt("bdayDay", 0) != today()) {
            // The stamp is saved before sendToday runs, so if it throws, the job is still treated
            // as done for today and is not retried.
            s.edit().putInt("bdayDay", today()).apply();
            Birthdays.sendToday(c);
        }

        // The clean-up has no time-of-day condition; it runs on the first tick of each day while
        // enabled.
        if (p.privDeleteOn() && s.getInt("cleanDay", 0) != today()) {
            s.edit().putInt("cleanDay", today()).apply();
            cleanPrivate(c);
        }

        // The summary needs Sunday at or after 18:00; a tick delivered late but still on Sunday
        // evening still posts it.
        if (p.summaryOn() && License.allowed(c)
                && now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                && now.get(Calendar.HOUR_OF_DAY) >= SUMMARY_HOUR
                && s.getInt("summaryDay", 0) != today()) {
            s.edit().putInt("summaryDay", today()).apply();
            showSummary(c, true);
        }

        // Re-armed every time, since only a single one-shot alarm exists for all the jobs.
        scheduleNext(c);
    }

    /** Delete private messages older than the chosen number of days. Returns count. */
    public static int cleanPrivate(Context c) {
        Prefs p = new Prefs(c);
        if (!p.privDeleteOn()) return 0;
        // The arithmetic is done in long milliseconds, e.g. 30 days gives 2,592,000,000 ms, which
        // would not fit in an int.
        long cutoff = System.currentTimeMillis() - p.privDeleteDays() * 86400_000L;
        int n = Vault.deleteOlderThan(c, cutoff);
        // Logs only when something was actually removed, with a singular or plural noun.
        if (n > 0) p.addLog("🗑️ Deleted " + n + " private message" + (n == 1 ? "" : "s")
                + " older than " + p.privDeleteDays() + " days");
        return n;
    }

    /** Arm a single tick at the nearest next event among the enabled features. */
    public static void scheduleNext(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        Prefs p = new Prefs(c);
        Calendar now = Calendar.getInstance();
        long next = Long.MAX_VALUE;
        if (p.bdayOn()) next = Math.min(next, nextAt(now, p.bdayMinute(), -1));
        // Private clean-up is aimed at 03:00 (minute 180).
        if (p.privDeleteOn()) next = Math.min(next, nextAt(now, 3 * 60, -1));
        if (p.summaryOn()) next = Math.min(next, nextAt(now, SUMMARY_HOUR * 60, Calendar.SUNDAY));

        // The fixed request code and action make this the same PendingIntent every time, so
        // setting it replaces the earlier alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(c, 77,
                new Intent(c, ScheduledReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No job is enabled, so the pending alarm is cancelled and nothing is armed.
        if (next == Long.MAX_VALUE) {
            am.cancel(pi);
            return;
        }
        try {
            if (Scheduled.exactAllowed(c))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        } catch (SecurityException se) {
            // Falls back to an inexact alarm if the exact call is refused despite the earlier
            // check.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        }
    }

    /** Next occurrence of the given minute of day, optionally restricted to a weekday (or any day if -1). */
    private static long nextAt(Calendar now, int minutesOfDay, int weekday) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
        c.set(Calendar.MINUTE, minutesOfDay % 60);
        // Aims five seconds into the target minute.
        c.set(Calendar.SECOND, 5);
        c.set(Calendar.MILLISECOND, 0);
        // Moves forward a day at a time until the time is strictly after now and, when weekday is
        // positive, on that weekday. For example, from Sunday 19:00 the Sunday 18:00 target has
        // passed, so it advances seven days to the next Sunday.
        while (c.getTimeInMillis() <= now.getTimeInMillis()
                || (weekday > 0 && c.get(Calendar.DAY_OF_WEEK) != weekday)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }

    // --- weekly summary ---

    /** Post the week's summary notification. weekly=true also closes out the week. */
    public static void showSummary(Context c, boolean weekly) {
        String body = Stats.summary(c);
        // Stats.summary is the only text input; an empty result gets a fixed quiet-week line.
        if (body.isEmpty()) body = "A quiet week — nothing for Auto Reply to do.";

        // Spam texts, blocked calls and voicemail are added together for the headline, e.g. 1
        // gives "1 spam call and text stopped".
        int spam = Stats.get(c, "spam") + Stats.get(c, "callsBlocked") + Stats.get(c, "voicemail");
        String headline = spam > 0
                ? "📊 Your week: " + spam + " spam call" + (spam == 1 ? "" : "s") + " and text" + (spam == 1 ? "" : "s") + " stopped"
                : "📊 Auto Reply this week";
        // Weekly: the HISTORY (problem findings found+fixed this week),
        // plus anything unresolved right now. On-demand: the live state only.
        int fixedWeek = weekly ? Health.takeWeekProblems(c) : 0;
        String stillWrong = Health.currentProblems(c);
        // The protection catches for the week.
        long weekEnd = System.currentTimeMillis();
        // Protection catches are counted over the last seven days ending now.
        Map<String, Integer> prot = ProtectionActivity.counts(c, weekEnd - 7L * 86400_000L, weekEnd + 1);
        int protTotal = ProtectionActivity.total(prot);
        if (protTotal > 0) {
            body = body + "\n🛡️ " + protTotal + " threats stopped or flagged: "
                    + ProtectionActivity.line(prot);
        }

        String status;
        // Unresolved problems take priority over the count of problems fixed this week.
        if (!stillWrong.isEmpty())
            status = "⚠️ Needs fixing: " + stillWrong;
        else if (fixedWeek > 0)
            status = "✅ Working — " + fixedWeek + " problem" + (fixedWeek == 1 ? "" : "s") + " this week, fixed";
        else status = "✅ No problems";
        body = body + "\n" + status;

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) {
            // The channel is created only if it doesn't already exist.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "Weekly summary",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("What Auto Reply did each week");
                nm.createNotificationChannel(ch);
            }
            // Request codes 5, 6, 8 and 7 are kept distinct because intents differing only in
            // extras would otherwise share and overwrite one PendingIntent.
            PendingIntent open = PendingIntent.getActivity(c, 5,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // "Open Event log": the log records everything the app did this week.
            PendingIntent eventLog = PendingIntent.getActivity(c, 6,
                    new Intent(c, MainActivity.class).putExtra("qs", "eventLog")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent off = PendingIntent.getBroadcast(c, 7,
                    new Intent(c, ScheduledReceiver.class).setAction(ACTION_SUMMARY_OFF),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new Notification.Builder(c, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_info_details)
                    .setContentTitle(headline)
                    // The collapsed view shows only the first line of the body.
                    .setContentText(body.split("\n")[0])
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(open)
                    .addAction(new Notification.Action.Builder(null, "Open Event log", eventLog).build())
                    // Opens the protection report.
                    .addAction(new Notification.Action.Builder(null, "🛡️ What it caught",
                            PendingIntent.getActivity(c, 8,
                                    new Intent(c, MainActivity.class).putExtra("qs", "protection")
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                    .addAction(new Notification.Action.Builder(null, "Turn off", off).build())
                    .setAutoCancel(true)
                    .build();
            // A refused notification, e.g. when the notification permission is missing, is skipped
            // silently and the weekly bookkeeping below still runs.
            try { nm.notify(SUMMARY_ID, n); } catch (SecurityException ignored) {}
        }

        if (weekly) {
            // Log the week that just closed, then reset its stats so the next
            // week's accounting starts clean.
            new Prefs(c).addLog("📊 Weekly summary — " + headline.replace("📊 ", "")
                    + ": " + body.replace("\n", ", "));
            // The reset runs after the body and log line are built, because both read this week's
            // stats.
            Stats.reset(c);
        }
    }
}
