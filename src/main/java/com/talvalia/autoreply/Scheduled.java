/*
 * Keeps planned texts in a JSON file in the app's files folder, arms an AlarmManager alarm for
 * each one still coming up, and sends it when its broadcast arrives and sendIfDue runs. Every
 * change follows the same path: load the list, edit it, save it, then call scheduleAll. Because
 * all of these methods are synchronized static methods of one class, two of them never interleave.
 * An empty status marks exactly the items that still need an alarm: after a send, one-off items
 * get a final status and repeating ones get their next time from next. save trims only finished
 * items.
 */
package com.talvalia.autoreply;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Texts you plan to send later — one-off, daily, weekly or monthly.
 *
 * Kept in their own file (scheduled.json) in the app's files folder.
 */
public class Scheduled {
    /**
     * Values of Item.repeat. next steps by one week for anything that is neither DAILY nor
     * MONTHLY; it is only called for items that are not ONCE.
     */
    public static final String ONCE = "once", DAILY = "daily",
                               WEEKLY = "weekly", MONTHLY = "monthly";
    private static final String FILE = "scheduled.json";
    /** Set by the last load when scheduled.json was there but couldn't be read in full. */
    private static boolean unreadable;

    /** Sent or failed texts are kept for the past-sends list, newest first. */
    private static final int MAX_SENT = 30;

    /** A reminder still sends if it's up to 12 hours late (for example, the phone was off); after
     *  that it's marked as missed instead of sending hours after the moment you chose. */
    private static final long LATE_LIMIT = 12L * 3600_000L;

    /**
     * One planned text. An id of 0 means it has not been stored yet, and put assigns a real id.
     */
    public static class Item {
        public int id;
        public String name = "";
        public String number = "";
        public String text = "";
        public String repeat = ONCE;
        public long when;        // next time it goes out
        public String status = "";   // "" = coming up; anything else is how it ended
        public long sentAt;      // when it last went out (or was given up on)
        /** For monthly ones: the day of the month (1–31) to return to. */
        public int day;

        /**
         * Only items with an empty status are armed, sent or kept without limit.
         */
        public boolean pending() { return status.isEmpty(); }
        public String who() { return name.isEmpty() ? number : name; }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("id", id).put("name", name).put("number", number)
                    .put("text", text).put("repeat", repeat).put("when", when)
                    .put("status", status).put("sentAt", sentAt).put("day", day);
        }
        /**
         * Missing fields read as 0 or "", except repeat, which falls back to ONCE. A day of 0
         * makes next work out the day from the time itself.
         */
        static Item fromJson(JSONObject o) {
            Item it = new Item();
            it.id = o.optInt("id");
            it.name = o.optString("name");
            it.number = o.optString("number");
            it.text = o.optString("text");
            it.repeat = o.optString("repeat", ONCE);
            it.when = o.optLong("when");
            it.status = o.optString("status");
            it.sentAt = o.optLong("sentAt");
            it.day = o.optInt("day");
            return it;
        }
    }

    public static synchronized List<Item> load(Context ctx) {
        List<Item> out = new ArrayList<>();
        File f = new File(ctx.getFilesDir(), FILE);
        // If the file can't be read, the list holds what was read, and save leaves the file alone.
        unreadable = false;
        if (!f.exists()) return out;
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads the whole file. The loop is needed because read may return fewer bytes than
            // asked for. If the stream ends early, only the bytes already read are parsed.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0;
            for (; off < len; ) {
                int n = in.read(buf, off, len - off);
                if (n < 0) break;
                off += n;
            }
            JSONArray arr = new JSONArray(new String(buf, 0, off, StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) out.add(Item.fromJson(arr.getJSONObject(i)));
        } catch (Exception e) {
            unreadable = true;
        }
        return out;
    }

    /** False when nothing was written: the file couldn't be read (every caller loads just before)
     *  or writing failed. */
    private static synchronized boolean save(Context ctx, List<Item> items) {
        if (unreadable) return false;
        // Everything still coming up is kept. Only the finished ones are trimmed — otherwise
        // a busy month of sent reminders would push a coming one off the list.
        List<Item> upcoming = new ArrayList<>();
        List<Item> finished = new ArrayList<>();
        // Pending items go first, all of them. They are followed by at most MAX_SENT finished
        // ones, newest sentAt first, so the saved order is not the order the caller passed in.
        for (Item it : items) (it.pending() ? upcoming : finished).add(it);
        finished.sort((a, b) -> Long.compare(b.sentAt, a.sentAt));
        for (int i = 0; i < finished.size() && i < MAX_SENT; i++) upcoming.add(finished.get(i));

        try {
            JSONArray arr = new JSONArray();
            for (Item it : upcoming) arr.put(it.toJson());
            // The file is rewritten in full each time, through a side file renamed over it, so a
            // failed write leaves the previous file in place.
            File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
            return tmp.renameTo(new File(ctx.getFilesDir(), FILE));
        } catch (Exception e) {
            return false;
        }
    }

    /** Add or replace by id, then re-arm the alarms. */
    public static synchronized void put(Context ctx, Item item) {
        // Remember the day of the month, so monthly ones return to it after a shorter month.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(item.when);
        // The day is taken from when in the device's default time zone.
        item.day = c.get(Calendar.DAY_OF_MONTH);

        List<Item> all = load(ctx);
        if (item.id == 0) {
            // A new id is one above the largest stored id, so ids 3 and 7 give 8. The highest id
            // can be reused once that item is deleted.
            int max = 0;
            for (Item it : all) max = Math.max(max, it.id);
            item.id = max + 1;
        }
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // Every item with the same id is replaced by this one.
            if (all.get(i).id == item.id) { all.set(i, item); replaced = true; }
        }
        if (!replaced) all.add(item);
        save(ctx, all);
        scheduleAll(ctx);
    }

    public static synchronized void delete(Context ctx, int id) {
        List<Item> all = load(ctx);
        all.removeIf(it -> it.id == id);
        save(ctx, all);
        // Cancelled here because scheduleAll only walks the items still stored, so it would never
        // reach the alarm of one just removed.
        cancel(ctx, id);
        scheduleAll(ctx);
    }

    public static synchronized void clearFinished(Context ctx) {
        List<Item> all = load(ctx);
        all.removeIf(it -> !it.pending());
        save(ctx, all);
    }

    // --- Alarms ---

    private static PendingIntent alarmIntent(Context ctx, int id) {
        // Using request code id + 1000 keeps each item's PendingIntent distinct, and lets cancel
        // rebuild the same one to match it. FLAG_UPDATE_CURRENT refreshes the id extra.
        return PendingIntent.getBroadcast(ctx, id + 1000,
                new Intent(ctx, ScheduledReceiver.class)
                        .setAction("com.talvalia.autoreply.SEND_SCHEDULED").putExtra("id", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancel(Context ctx, int id) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(alarmIntent(ctx, id));
    }

    /** Exact alarms are a privilege the user can withhold since Android 12. */
    public static boolean exactAllowed(Context ctx) {
        // Below API 31 there is no such permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Re-arm every pending reminder and cancel the alarms of finished ones.
     */
    public static synchronized void scheduleAll(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        long now = System.currentTimeMillis();
        for (Item it : load(ctx)) {
            // Finished items can still have an armed alarm, so it is cancelled here.
            if (!it.pending()) { cancel(ctx, it.id); continue; }
            // Sent straight to the receiver, not through a PendingIntent, so sendIfDue runs for it
            // without an alarm.
            if (it.when <= now) {
                // Already due: send it through the receiver now instead of arming an alarm
                // in the past.
                ctx.sendBroadcast(new Intent(ctx, ScheduledReceiver.class)
                        .setAction("com.talvalia.autoreply.SEND_SCHEDULED").putExtra("id", it.id));
                continue;
            }
            PendingIntent pi = alarmIntent(ctx, it.id);
            // Exact when allowed; otherwise, or if the exact alarm is refused, an inexact one.
            try {
                if (exactAllowed(ctx)) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, it.when, pi);
                } else {
                    // Inexact, but the reminder still fires.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, it.when, pi);
                }
            } catch (SecurityException e) {
                // Thrown when the exact-alarm permission is withdrawn between the check and the
                // call.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, it.when, pi);
            }
        }
    }

    /** Send one when its alarm fires, then work out the next one for repeating items. */
    public static synchronized void sendIfDue(Context ctx, int id) {
        List<Item> all = load(ctx);
        Item it = null;
        for (Item x : all) if (x.id == id) it = x;
        if (it == null || !it.pending()) return;

        long now = System.currentTimeMillis();
        // Not due yet: re-arm instead of sending before the time the user chose.
        if (it.when > now + 60_000) { scheduleAll(ctx); return; }

        Prefs prefs = new Prefs(ctx);

        // When it can't go out now, a one-off is closed with the reason and a repeating one
        // moves on to its next time.
        if (!License.allowed(ctx)) {
            if (ONCE.equals(it.repeat)) {
                it.status = "failed: free trial ended";
                it.sentAt = now;
            } else {
                // Passing now makes next land after it, so times missed while blocked are skipped,
                // not sent in a burst later.
                it.when = next(it.when, it.repeat, now, it.day);
            }
            prefs.addLog("🔒 Didn't send the scheduled text to " + it.who()
                    + " — free trial ended");
        } else if (!prefs.scheduledOn()) {
            if (ONCE.equals(it.repeat)) {
                it.status = "paused";
                it.sentAt = now;
            } else {
                it.when = next(it.when, it.repeat, now, it.day);
            }
            prefs.addLog("\u23f8\ufe0f Didn't send the scheduled text to " + it.who()
                    + " — scheduled texts are paused");
        } else if (now - it.when > LATE_LIMIT) {
            // Too long after the moment it was meant to go out: marked missed instead of
            // sent late.
            if (ONCE.equals(it.repeat)) {
                it.status = "missed";
                it.sentAt = now;
            } else {
                it.when = next(it.when, it.repeat, now, it.day);
            }
            prefs.addLog("⏰ Didn't send the scheduled text to " + it.who()
                    + " — the phone was off at that time");
        } else {
            // A null result means the text went out; anything else is the error shown in the log
            // and the status.
            String error = CallTextBack.sendSms(ctx, it.number, it.text);

            if (error == null) {
                prefs.addLog("⏰ Sent scheduled text to " + it.who());
                Stats.bump(ctx, "scheduled");
            } else {
                prefs.addLog("⏰ Couldn't send scheduled text to " + it.who() + ": " + error);
            }

            // A failed one-off keeps its error in the status. A repeating item moves on to its
            // next time whether or not this send worked.
            if (ONCE.equals(it.repeat)) {
                it.status = error == null ? "sent" : "failed: " + error;
                it.sentAt = now;
            } else {
                // Move to the next occurrence and keep going.
                it.sentAt = now;
                it.when = next(it.when, it.repeat, now, it.day);
            }
        }
        // Saved before rearming, because scheduleAll loads the file again to decide which alarms
        // to arm. If it couldn't be saved, the file still holds the item as due, and rearming would
        // send it again at once.
        if (save(ctx, all)) scheduleAll(ctx);
    }

    /** Send one now and leave the rest of its schedule alone — for a repeating text between times. */
    public static synchronized String sendNow(Context ctx, int id) {
        List<Item> all = load(ctx);
        Item it = null;
        for (Item x : all) if (x.id == id) it = x;
        // Returned in place of an error message, the same way a send error would be.
        if (it == null) return "not found";

        String error = CallTextBack.sendSms(ctx, it.number, it.text);
        long now = System.currentTimeMillis();
        new Prefs(ctx).addLog(error == null
                ? "⏰ Sent scheduled text to " + it.who() + " (Send now)"
                : "⏰ Couldn't send scheduled text to " + it.who() + ": " + error);
        if (error == null) {
            // A repeating item keeps its when, so its next planned time is unchanged.
            it.sentAt = now;
            // A once-off sent now is done — recording it keeps it out of "Coming up" and
            // cancels its alarm.
            if (ONCE.equals(it.repeat)) it.status = "sent";
            save(ctx, all);
            // For a one-off now marked sent, this cancels its alarm.
            scheduleAll(ctx);
        }
        // One that failed is left as it was.
        return error;
    }

    /** Next occurrence strictly after now. monthly uses {@code day} for its fixed day. */
    public static long next(long current, String repeat, long now, int day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current);
        if (MONTHLY.equals(repeat)) {
            // Same day of the month next month, or the month's last day when it's shorter.
            // Re-anchored to `day` on every hop, so after a short month the 31st comes back.
            if (day <= 0) day = c.get(Calendar.DAY_OF_MONTH);
            do {
                // Moving to day 1 before adding a month stops Calendar from spilling over into the
                // next month. Starting from 31 January with day 31: 1 February, then the 28th or
                // 29th; the next hop goes 1 March, then the 31st.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, 1);
                c.set(Calendar.DAY_OF_MONTH,
                        Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } while (c.getTimeInMillis() <= now);
            return c.getTimeInMillis();
        }
        // Adding one WEEK_OF_YEAR moves seven days on, keeping the same weekday and time.
        int field = DAILY.equals(repeat) ? Calendar.DAY_OF_YEAR : Calendar.WEEK_OF_YEAR;
        // Step until it's in the future, so missed times aren't sent one after another.
        do { c.add(field, 1); } while (c.getTimeInMillis() <= now);
        return c.getTimeInMillis();
    }

    public static String repeatLabel(String r) {
        switch (r) {
            case DAILY:   return "Every day";
            case WEEKLY:  return "Every week";
            case MONTHLY: return "Every month";
            // ONCE and any value not listed are shown as "Once".
            default:      return "Once";
        }
    }
}
