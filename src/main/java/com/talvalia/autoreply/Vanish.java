/*
 * Runs per-contact disappearing-message rules for messages stored in Vault. Each rule is stored in
 * the shared preferences as "off" or "<read|arrive>:<minutes>". markRead() logs how far a chat has
 * been read and when. vanishAt() turns a rule plus a message into a deadline, and countdown()
 * formats that deadline for display. sweep() removes expired messages from Vault and flags chats
 * owed a deletion in Messages. It then asks ArchiveService to delete them and calls schedule().
 * schedule() keeps a 15-minute repeating alarm, delivered to ScheduledReceiver, armed only while a
 * rule is active or a deletion is still owed.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Map;

/**
 * Disappearing-message timers for private contacts. Each contact gets a rule:
 * a time span from when you READ it or from when it ARRIVED. Once
 * sweep() finds a message past its deadline it deletes that message locally,
 * and (if asked) requests deletion of the conversation in Messages.
 */
public final class Vanish {

    private Vanish() { }

    /**
     * This is the action on the alarm intent built in schedule().
     */
    public static final String ACTION = "com.talvalia.autoreply.VANISH";

    /**
     * Each row pairs a stored option value with its menu label. The number is minutes, so
     * "arrive:10080" is 7 × 1440, which is seven days.
     */
    public static final String[][] OPTIONS = {
            {"off", "Off — keep until I delete them"},
            {"read:5", "After I read them — 5 minutes"},
            {"read:60", "After I read them — 1 hour"},
            {"read:1440", "After I read them — 24 hours"},
            {"arrive:60", "After they arrive — 1 hour"},
            {"arrive:1440", "After they arrive — 24 hours"},
            {"arrive:10080", "After they arrive — 7 days"},
            {"arrive:43200", "After they arrive — 30 days"},
    };

    private static SharedPreferences sp(Context context) {
        return new Prefs(context).raw();
    }

    /**
     * All per-contact preference keys are built from this trimmed, lower-cased form. Contacts that
     * differ only in case or surrounding spaces therefore share one rule.
     */
    private static String key(String contact) {
        return contact.trim().toLowerCase(Locale.US);
    }

    public static String setting(Context context, String contact) {
        // A contact with no stored rule counts as "off".
        return sp(context).getString("vanish_" + key(contact), "off");
    }

    public static boolean on(Context context, String contact) {
        return !"off".equals(setting(context, contact));
    }

    /** After vanishing, also delete their conversation from the Messages app. */
    public static boolean deleteChat(Context context, String contact) {
        return sp(context).getBoolean("vanishChat_" + key(contact), false);
    }

    public static void set(Context context, String contact, String option,
                           boolean deleteChat) {
        // The rule and the chat-deletion flag are written in one apply, so they never get out of
        // step.
        sp(context).edit()
                .putString("vanish_" + key(contact), option)
                .putBoolean("vanishChat_" + key(contact), deleteChat)
                .apply();
        EventLog.add(context, "⏳ Vanishing messages for a private contact: "
                + label(option) + (("off".equals(option) || !deleteChat)
                ? "" : " (also deletes their chat in Messages)"));
        // apply() has already updated the in-memory preferences, so schedule() sees the new rule.
        // Turning a rule off can then cancel the alarm.
        schedule(context);
    }

    public static String label(String option) {
        for (String[] o : OPTIONS) if (o[0].equals(option)) {
            // Only the "off" label carries this suffix. For example "read:5" returns its label
            // unchanged, and an unknown option falls through to "Off".
            return o[1].replace(" — keep until I delete them", "");
        }
        return "Off";
    }

    /** Banner text for an open chat, or null when vanishing is off. */
    public static String banner(String option) {
        if ("off".equals(option)) return null;
        // This expects the "<kind>:<minutes>" form. Any kind other than "read" gets the "after
        // they arrive" wording.
        String[] p = option.split(":");
        long mins = Long.parseLong(p[1]);
        String span = human(mins);
        return "read".equals(p[0])
                ? "Messages vanish " + span + " after you read them"
                : "Messages vanish " + span + " after they arrive";
    }

    private static String human(long mins) {
        // 1440 is handled first so a day-long rule reads "24 hours" rather than "1 day". 10080
        // gives "7 days", 60 gives "1 hour", and 5 gives "5 minutes".
        if (mins == 1440) return "24 hours";
        if (mins % 1440 == 0) return (mins / 1440) + (mins / 1440 == 1 ? " day" : " days");
        if (mins % 60 == 0) return (mins / 60) + (mins / 60 == 1 ? " hour" : " hours");
        return mins + " minutes";
    }

    // ── "read" timing ──

    /**
     * Record that this contact's chat was just read up to `latestVisible`.
     * Remembers, per contact, a rolling list (last 40 entries) of how far
     * the chat has been read and when, so a message's "read at" time can be
     * recovered later.
     */
    public static void markRead(Context context, String contact, long latestVisible) {
        // The value is a comma list of "bound:readTimeMillis" entries, oldest first. Because of
        // the check below, each bound is larger than the one before it.
        String datesKey = "vanishRead_" + key(contact);
        String raw = sp(context).getString(datesKey, "");
        long previousBound = 0;
        if (!raw.isEmpty()) {
            String[] runs = raw.split(",");
            String newest = runs[runs.length - 1];
            previousBound = Long.parseLong(newest.split(":")[0]);
        }
        // Nothing new since the last time we looked — don't add noise.
        if (latestVisible <= previousBound) return;

        raw += (raw.isEmpty() ? "" : ",") + latestVisible + ":" + System.currentTimeMillis();
        String[] runs = raw.split(",");
        // Only the newest 40 entries are kept, and the oldest ones are dropped first.
        if (runs.length > 40) {
            StringBuilder trimmed = new StringBuilder();
            for (int i = runs.length - 40; i < runs.length; i++) {
                if (trimmed.length() > 0) trimmed.append(',');
                trimmed.append(runs[i]);
            }
            raw = trimmed.toString();
        }
        sp(context).edit().putString(datesKey, raw).apply();
    }

    /** "Vanish after I read them": the time of the first recorded read that
     *  reached this message's own timestamp. 0 when nothing has been seen yet. */
    private static long readAt(Context context, String contact, long msgTime) {
        String raw = sp(context).getString("vanishRead_" + key(contact), "");
        if (raw.isEmpty()) return 0;
        // The scan runs oldest first and the bounds rise, so the first entry at or past msgTime is
        // the earliest read that covered the message. For example, with "100:500,200:900" and
        // msgTime 150, the result is 900.
        for (String run : raw.split(",")) {
            String[] p = run.split(":");
            try {
                if (Long.parseLong(p[0]) >= msgTime) return Long.parseLong(p[1]);
            } catch (Exception ignored) { /* malformed entry */ }
        }
        return 0;
    }

    /** The time a stored message should disappear, or 0 for never / not yet. */
    public static long vanishAt(Context context, Vault.Msg msg) {
        String option = setting(context, msg.sender);
        if ("off".equals(option)) return 0;
        String[] p = option.split(":");
        // Minutes become milliseconds, so "read:60" gives 3,600,000.
        long span = Long.parseLong(p[1]) * 60_000L;
        if ("arrive".equals(p[0])) return msg.time + span;
        long read = readAt(context, msg.sender, msg.time);
        return read == 0 ? 0 : read + span;     // unread → never yet
    }

    /** Countdown line ("vanishes in 5m", "3h", "2d" or "after you read it"), or null. */
    public static String countdown(Context context, Vault.Msg msg) {
        if (!on(context, msg.sender)) return null;
        long at = vanishAt(context, msg);
        if (at == 0) return "vanishes after you read it";
        long left = Math.max(0, at - System.currentTimeMillis());
        // Time left is rounded up to whole minutes. 90,000 ms gives 2, and an overdue deadline
        // gives 0, which the next line shows as "1m".
        long mins = (left + 59_999) / 60_000;
        if (mins < 60) return "vanishes in " + Math.max(1, mins) + "m";
        // Hours and days are also rounded up. 61 minutes shows "2h", and 50 hours shows (50 + 23)
        // / 24 = 3, so "3d".
        long hours = (mins + 59) / 60;
        if (hours < 48) return "vanishes in " + hours + "h";
        return "vanishes in " + ((hours + 23) / 24) + "d";
    }

    // ── deleting ──

    /** Delete every expired message; returns the count. Safe to call anytime. */
    public static synchronized int sweep(Context context) {
        java.util.List<Vault.Msg> all = Vault.load(context);
        long now = System.currentTimeMillis();
        java.util.List<Vault.Msg> expired = new java.util.ArrayList<>();
        // The LinkedHashMap keeps the order in which senders were first found, so the log lines
        // follow message order.
        java.util.Map<String, Integer> perSender = new java.util.LinkedHashMap<>();
        for (Vault.Msg m : all) {
            long at = vanishAt(context, m);
            // A deadline of 0 means no rule or not yet read, so those messages are never expired
            // here.
            if (at > 0 && at <= now) {
                expired.add(m);
                perSender.merge(m.sender, 1, Integer::sum);
            }
        }
        if (!expired.isEmpty()) {
            Vault.remove(context, expired);
            // If a contact's messages ran out, delete their Messages chat too —
            // but only when there is nothing of theirs left to be private about.
            java.util.List<Vault.Msg> remaining = Vault.load(context);
            for (Map.Entry<String, Integer> e : perSender.entrySet()) {
                String contact = e.getKey();
                EventLog.add(context, "⏳ " + e.getValue() + " private message"
                        + (e.getValue() == 1 ? "" : "s") + " from " + contact + " vanished");
                boolean any = false;
                for (Vault.Msg r : remaining) if (r.sender.equals(contact)) { any = true; break; }
                // The pending flag is saved in preferences, so a deletion owed now is still acted
                // on if the request below fails or the app restarts.
                if (!any && deleteChat(context, contact)) {
                    // Remember which chats still owe a deletion.
                    sp(context).edit().putBoolean("vanishDeletePending_" + key(contact), true)
                            .apply();
                }
            }
        }
        // Request deletion of the Messages chats we owe; contacts without a thread are dropped.
        for (String[] c : new Prefs(context).privateContacts()) {
            if (!sp(context).getBoolean("vanishDeletePending_" + key(c[0]), false)) continue;
            String thread = c.length > 1 ? c[1] : null;
            if (thread == null || thread.trim().isEmpty()) {
                sp(context).edit().remove("vanishDeletePending_" + key(c[0])).apply();
                continue;
            }
            if (ArchiveService.requestVanishDelete(context, c[0], thread) != null) {
                sp(context).edit().remove("vanishDeletePending_" + key(c[0])).apply();
                EventLog.add(context, "⏳🗑 Deleting a private contact's chat in "
                        + "Messages (their messages vanished)");
            }
        }
        // sweep() always re-arms, and schedule() cancels instead when no rule or pending deletion
        // remains.
        schedule(context);
        return expired.size();
    }

    /** Arm the next 15-minute sweep, but only while some contact uses it. */
    public static void schedule(Context context) {
        boolean needed = false;
        // The trailing underscore in "vanish_" keeps the "vanishChat_", "vanishRead_" and
        // "vanishDeletePending_" keys from matching as rules.
        for (String k : sp(context).getAll().keySet()) {
            if (k.startsWith("vanishDeletePending_")) { needed = true; break; }
            if (k.startsWith("vanish_") && !"off".equals(sp(context).getString(k, "off"))) {
                needed = true;
                break;
            }
        }
        android.app.AlarmManager am = context.getSystemService(android.app.AlarmManager.class);
        // The fixed request code 92 and the same intent make this resolve to one PendingIntent
        // each time, so cancel() and the new alarm act on the same entry.
        android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(context, 92,
                new android.content.Intent(context, ScheduledReceiver.class).setAction(ACTION),
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        if (am == null) return;
        if (!needed) {
            am.cancel(pi);
            return;
        }
        // Setting an alarm with an existing PendingIntent replaces the old one, so each call moves
        // the next sweep to 15 minutes from now. setAndAllowWhileIdle lets it fire during device
        // idle, though not at an exact time.
        am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 15 * 60_000L, pi);
    }
}
