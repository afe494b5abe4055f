/*
 * Keeps an append-only text file of app events, one timestamped line each, and hands it back
 * newest first for a viewer that can filter by category. add writes a line; addOnce puts a per-key
 * throttle held in memory in front of add. autoPrune uses the same fixed-width timestamp prefix to
 * split old lines from kept ones, copies old lines to an archive when asked, then swaps in a
 * rewritten file. watchSettings hooks a preference listener that turns changes to keys listed in
 * NAMES into log lines through describe. Class-level locking keeps file writes, reads and rewrites
 * from overlapping, and STAMP is locked on its own because the date formatter is shared.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * A persistent on-device log of what the app decides or changes (replies sent, auto-blocks,
 * settings changes, ...). One line per event, timestamped, kept in a small text file that is
 * trimmed by the auto-delete age setting.
 */
public class EventLog {
    /**
     * The log lives in the app's private files directory, so clear and autoPrune act on the same
     * path that add appends to.
     */
    private static final String FILE = "events.log";
    /**
     * The zero-padded, most-significant-first layout is exactly 19 characters and sorts as plain
     * text in time order, which countOlderThan and autoPrune rely on.
     */
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Going through the application context gives the same file whatever Activity or Service
     * context the caller passes.
     */
    static File file(Context c) { return new File(c.getApplicationContext().getFilesDir(), FILE); }

    // Throttle for events that would otherwise log one line per check while they persist.
    // Keyed by event; shows the same key at most every THROTTLE_MS.
    private static final Map<String, Long> SEEN = new HashMap<>();
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long THROTTLE_MS = 5 * 60 * 1000;

    /**
     * Static synchronized, so it shares the class lock with readAll, clear and autoPrune and can
     * be re-entered from autoPrune.
     */
    public static synchronized void add(Context ctx, String event) {
        // A null context or event is dropped without writing anything.
        if (ctx == null || event == null) return;
        String line;
        // Line form is the 19-character stamp, two spaces, a dash, two spaces, then the event;
        // newlines become spaces so one event never spans two lines when readAll splits the file
        // by line.
        synchronized (STAMP) { line = STAMP.format(new Date()) + "  —  " + event.replace('\n', ' ').trim(); }
        // Opened in append mode, so earlier lines stay; any I/O error is swallowed, so logging
        // never throws to the caller and a failed event is simply lost.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file(ctx), true), StandardCharsets.UTF_8)) {
            w.write(line); w.write('\n');
        } catch (Exception ignored) {}
    }

    /**
     * Like {@link #add} but writes at most once per {@link #THROTTLE_MS} for a given {@code key}, so
     * a status/problem that gets re-checked constantly only logs a single line in that window.
     * (Per-process, so it resets on every restart.)
     */
    public static void addOnce(Context ctx, String key, String event) {
        // The time is read before taking the lock, so it is the call time and not the time the
        // lock was won.
        long now = System.currentTimeMillis();
        synchronized (SEEN) {
            Long last = SEEN.get(key);
            // A key logged at time T and seen again at T + 4 min is skipped; at T + 5 min it logs
            // again and the window restarts.
            if (last != null && now - last < THROTTLE_MS) return;
            // The key is stamped before the write, so a failed add still holds it back for the
            // full window.
            SEEN.put(key, now);
            // keep the map from growing without bound
            if (SEEN.size() > 500) SEEN.clear();
        }
        // Writing happens outside the SEEN lock, so a slow file write never blocks other threads
        // checking throttles.
        add(ctx, event);
    }

    /** Newest entry first. */
    public static synchronized List<String> readAll(Context ctx) {
        // A missing file gives an empty list, not null.
        List<String> out = new ArrayList<>();
        File f = file(ctx);
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            // Blank lines are skipped, so a stray empty line never shows up as an event.
            String l; while ((l = r.readLine()) != null) if (!l.isEmpty()) out.add(l);
        } catch (Exception ignored) {}
        // The file is appended in time order, so reversing it puts the newest entry first.
        Collections.reverse(out);
        return out;
    }

    public static synchronized void clear(Context ctx) {
        // Once deleted, the next add creates the file again from scratch.
        try { file(ctx).delete(); } catch (Exception ignored) {}
    }

    /** Supported auto-delete ages for the event log (days). 0 = "None" (keep everything). */
    public static final int[] AUTO_DAYS = {0, 1, 7, 30, 90, 182, 365};
    /**
     * Matches AUTO_DAYS by index; the two arrays must stay the same length and order.
     */
    public static final String[] AUTO_LABELS = {"None", "1 day", "7 days", "30 days", "90 days", "6 months", "1 year"};

    /**
     * Looks up the label by position in AUTO_DAYS: 30 gives "30 days", 182 gives "6 months", 0
     * gives "None".
     */
    public static String autoLabel(int days) {
        for (int i = 0; i < AUTO_DAYS.length; i++) if (AUTO_DAYS[i] == days) return AUTO_LABELS[i];
        // A value that is not in the table falls back to the raw number, so 14 gives "14 days".
        return days + " days";
    }

    /** Timestamp {@code days} days ago, in the same format as the log lines. */
    private static String cutoff(int days) { synchronized (STAMP) { return STAMP.format(new Date(System.currentTimeMillis() - days * 86400000L)); } }

    /**
     * Counts lines that autoPrune would remove, without changing the file.
     */
    public static int countOlderThan(Context ctx, int days) {
        // Zero or less means keep everything, so nothing is old.
        if (days <= 0) return 0;
        // With days = 7 the cutoff is now minus 7 × 86,400,000 = 604,800,000 ms, formatted like a
        // log stamp.
        String cutoff = cutoff(days); int n = 0;
        // Lines shorter than 19 characters have no stamp and are never counted, matching how
        // autoPrune keeps them.
        for (String l : readAll(ctx)) if (l.length() >= 19 && l.substring(0,19).compareTo(cutoff) < 0) n++;
        return n;
    }

    /**
     * Enforce the auto-delete age — DESTRUCTIVELY: events older than the setting (if >0) are
     * permanently deleted from this log. Runs at most once per day (persisted) unless {@code force}.
     * <p>
     * If "save a copy" is on, the removed events are first <b>appended to your archive file</b>
     * ({@code evArchiveUri}). If no archive file is picked (or writing fails) <b>nothing is deleted</b>
     * and a warning is logged instead.
     */
    public static synchronized void autoPrune(Context ctx, boolean force) {
        // The age setting and the last-run day are read from the plain SharedPreferences that
        // Prefs exposes.
        Prefs p = new Prefs(ctx);
        int days = p.raw().getInt("evAutoDays", 0);
        if (days <= 0) return;
        String today;
        // The first 10 characters of the stamp are the local date, so the once-a-day check turns
        // over at local midnight.
        synchronized (STAMP) { today = STAMP.format(new Date()).substring(0, 10); }   // local YYYY-MM-DD
        if (!force && today.equals(p.raw().getString("evPrunedDay", ""))) return;   // already handled today
        // The day is marked before any work, so even if archiving or the rewrite fails, the prune
        // is not tried again until tomorrow unless forced.
        p.raw().edit().putString("evPrunedDay", today).apply();   // mark done even if nothing old to delete
        String cutoff = cutoff(days);
        // readAll returns newest first; reversing restores file order so kept lines are written
        // back in their first order and the archive gets the oldest first.
        List<String> newestFirst = readAll(ctx);              // newest first
        Collections.reverse(newestFirst);                     // → chronological
        List<String> keep = new ArrayList<>(), old = new ArrayList<>();
        for (String l : newestFirst) {
            // ISO timestamp → plain string compare. Non-timestamped lines stay; anything older → archive+delete.
            if (l.length() >= 19 && l.substring(0,19).compareTo(cutoff) < 0) old.add(l); else keep.add(l);
        }
        // Returning before the archive step means an empty run never opens the archive file.
        if (old.isEmpty()) return;                            // nothing to delete → never touch your archive

        // With copying off, old lines go straight to the rewrite below and are lost for good.
        boolean copyOn = p.raw().getBoolean("evArchiveOn", false);
        if (copyOn) {
            // Copy old → your archive file. If it's missing or unwritable, delete nothing.
            String arch = p.raw().getString("evArchiveUri", "");
            boolean ok = false;
            if (!arch.isEmpty()) {
                // Mode "wa" opens the picked document through the content resolver for appending,
                // so earlier archive contents stay.
                try (OutputStream os = ctx.getContentResolver().openOutputStream(Uri.parse(arch), "wa")) {
                    StringBuilder sb = new StringBuilder();
                    for (String l : old) sb.append(l).append('\n');
                    // Everything is built into one string and written in a single call; ok becomes
                    // true only after that write returns.
                    os.write(sb.toString().getBytes(StandardCharsets.UTF_8)); ok = true;
                } catch (Exception ignored) {}
            }
            // Returning here leaves the log unchanged, and the warning line is appended to it.
            if (!ok) { add(ctx, "⚠️ Auto-delete skipped: couldn't add old events to your archive file (Event log → Auto-delete)"); return; }
        }

        // Rewrite to an adjacent temp file, then swap it in so a crash mid-write can't truncate the log you keep.
        File tmp = new File(file(ctx).getPath() + ".tmp");
        // Opened without append, so a leftover temp file from an earlier run is overwritten rather
        // than added to.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp, false), StandardCharsets.UTF_8)) {
            for (String l : keep) { w.write(l); w.write('\n'); }
        } catch (Exception e) { return; }
        if (!tmp.renameTo(file(ctx))) return;                 // swap failed → original untouched
        // Written after the swap, so this summary lands in the new file; the archive note comes
        // from reading evArchiveOn a second time.
        add(ctx, "🧹 Auto-deleted " + old.size() + " event" + (old.size()==1?"":"s") + " older than " + autoLabel(days)
                + (p.raw().getBoolean("evArchiveOn", false) ? " (copied to your archive file first)" : ""));
    }

    // ── user-facing settings names (key → human label) for change logging ──
    private static final Map<String, String> NAMES = new HashMap<>();
    /**
     * A missing file reports 0 bytes.
     */
    public static long sizeBytes(Context ctx) { File f = file(ctx); return f.exists() ? f.length() : 0; }

    static {
        // Only keys in this table are logged by the watcher; any other preference changes without
        // a log line.
        String[][] n = {
            {"enabled","Auto-reply to contacts (C)"},{"unknownSwitch","Auto-reply to numbers not in contacts (U)"},
            {"message","Reply message"},{"mode","When to reply"},{"busyDnd","Busy: Do Not Disturb"},
            {"busySchedule","Busy: set hours"},{"startMin","Busy hours start"},{"endMin","Busy hours end"},
            {"contactsOnly","Who gets the reply"},{"contacts","Who gets the reply: people list"},
            {"cooldown","Don't reply again for (minutes)"},{"vacationOn","Vacation mode"},
            {"vacationMessage","Vacation message"},{"vacationUntil","Vacation end date"},
            {"vacationUnknown","Vacation: also numbers not in contacts"},{"driveOn","Driving mode"},
            {"driveMessage","Driving message"},{"driveMissed","Driving: missed calls"},
            {"driveUnknown","Driving: numbers not in contacts"},{"driveCars","Driving: my car"},
            {"keywordOn","Keyword answers"},{"keywordRules","Keyword answers list"},{"keywordUnknown","Keyword answers: numbers not in contacts"},
            {"templates","Templates"},
            // private contacts and handling of numbers not in contacts
            {"privateContacts","Private contacts"},{"privateMarkRead","Private: mark as read"},
            {"keepArchived","Private: keep their chat archived"},{"privateArchive","Private: archive"},
            {"autoArchiveOn","Archive all on unlock"},{"autoArchiveAll","Archive on unlock: all private contacts"},{"archiveSpeed","Archiving speed"},
            {"privDeleteOn","Private auto-delete"},{"privDeleteDays","Private auto-delete after (days)"},
            {"coverFill","Cover screen"},{"hideUnknown","Then: hide"},{"archiveUnknown","Then: archive"},
            {"deleteUnknown","Then: delete"},{"spamUnknown","Then: block"},{"reportSpam","Then: also report spam"},
            {"unknownMessage","Not-in-contacts reply message"},{"unknownReplyOn","Not-in-contacts reply"},
            // spam filters
            {"spamFiltersOn","Spam filters"},{"spamFilters","Spam filters list"},{"spamAction","Spam filters: what to do"},
            {"regionForeign","\uD83C\uDF0E other countries"},{"regionCaribbean","\uD83C\uDF0E Caribbean area codes"},{"regionCodes","\uD83C\uDF0E blocked area codes"},
            {"regionTexts","\uD83C\uDF0E texts"},{"regionCalls","\uD83C\uDF0E calls"},{"susEmail","\uD83C\uDFAD email senders"},{"susNeighbor","\uD83C\uDFAD look-alike numbers"},
            {"susLinks","\uD83C\uDFAD links"},{"susMarketing","\uD83C\uDFAD marketing texts"},{"alertCautious","Leave alone bank/account alerts"},
            // caller-ID check of calls
            {"spoofFailed","\uD83C\uDFAD calls failing caller-ID check"},{"spoofUnverified","\uD83C\uDFAD unverified calls"},{"spoofNeighbor","\uD83C\uDFAD look-alike calls"},
            {"healthOn","⚠️ Health alerts"},{"evAutoDays","📜 Event log auto-delete (days)"},{"pvAlertTap","🔔 Private alert opens the inbox when tapped"},{"vmSilent","📞 Voicemail list: ring silently, then voicemail"},{"strangerSilent","👤 Strangers: ring silently, then voicemail"},
            {"shieldOn","🛡️ Scam shield"},{"shieldCode","🛡️ Code guard"},{"shieldLinks","🛡️ Risky links"},{"shieldScore","🛡️ Scam score"},{"shieldAfterCall","🛡️ After-call check"},
            {"logAutoDays","Recent activity auto-delete (days)"},{"evArchiveOn","📜 Event log: save a copy before deleting"},
            {"strangerOn","👤 Callers not in my contacts"},{"strangerBlock","👤 block instead of voicemail"},
            {"strangerAllowed","👤 let Always allowed ring"},{"strangerRecent","👤 let recent numbers ring"},{"strangerRecentDays","👤 recent days"},
            {"strangerRepeat","👤 let repeat callers ring"},{"strangerRepeatMin","👤 repeat-call minutes"},
            {"myNumber","Your number"},{"callTextOn","Text them after voicemail"},
            {"callTextMessage","After-voicemail message"},{"callTextOnlyChosen","After-voicemail: only people I choose"},{"callTextWaitSec","Don't text the same caller again for (seconds)"},
            {"missedOn","Text back missed calls"},{"missedMessage","Missed-call message"},{"missedOnlyBusy","Missed calls: only when busy"},{"missedWho","Missed calls: who"},
            {"bdayOn","Birthday texts"},{"bdayMessage","Birthday message"},{"bdayMinute","Birthday text time"},
            {"summaryOn","Weekly summary"},
            {"theme","Appearance"},{"leaveArchiveOn","Re-archive when I leave their chat"},{"leaveArchiveAlways","Re-archive every time (even if only read)"},
            {"lookOn","🎨 Custom look"},{"lookText","Custom look: text size"},{"lookFont","Custom look: font"},
            {"lookSquare","Custom look: square blocks"},{"lookBubbles","Custom look: chat bubbles"},
            {"lookMsgText","Custom look: message text size"},{"lookMe","Custom look: my reply colour"},
            {"appLock","App lock (fingerprint/PIN)"},
        };
        // A duplicate key would keep the label from its last row.
        for (String[] r : n) NAMES.put(r[0], r[1]);
    }

    // ── classification for the log viewer's category filter ──
    public static final String[] CATEGORIES = {"All", "Texts", "Calls", "Blocked", "Private", "Schedule", "Settings", "App"};

    /**
     * Rules are checked in order and the first match wins: "⚙️ Setting changed: Spam filters → on"
     * contains "spam" but lands in Settings because that rule comes first.
     */
    public static String category(String e) {
        // Lowercasing makes the word checks ignore case; the emoji checks are unaffected by it.
        String s = e.toLowerCase(Locale.US);
        if (s.contains("⚙️") || s.contains("turned on") || s.contains("turned off") || s.contains("paused —") || s.contains("setting")) return "Settings";
        if (s.contains("🚫") || s.contains("🌎") || s.contains("🎭") || s.contains("🔓") || s.contains("blocked")
                || s.contains("always allow") || s.contains("unblock") || s.contains("spam")) return "Blocked";
        // The leading space in " call" means it matches "call" only where a space comes before it.
        if (s.contains("📞") || s.contains("📵") || s.contains("👤") || s.contains(" call")) return "Calls";
        if (s.contains("🔒") || s.contains("private") || s.contains("📥") || s.contains("🔁") || s.contains("⏹")
                || s.contains("📤") || s.contains("archive")) return "Private";
        if (s.contains("⏰") || s.contains("🎂") || s.contains("scheduled") || s.contains("birthday")) return "Schedule";
        if (s.contains("📩") || s.contains("👀") || s.contains("replied") || s.contains("text from")
                || s.contains("skipped") || s.contains("keyword") || s.contains("🚗") || s.contains("🏖")) return "Texts";
        // Anything no rule matches falls into App.
        return "App";
    }

    // ── live change watcher ──
    // Listen for settings changes for the life of the app process and log them automatically.
    // The process-lifetime reference keeps it from being garbage-collected.
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * Runs only once per process; later calls, even with a different SharedPreferences, are
     * ignored.
     */
    public static void watchSettings(Context ctx, SharedPreferences sp) {
        if (listener != null) return;                   // already watching for the life of the process
        // The lambda keeps only the application context, so no Activity is held for the life of
        // the process.
        final Context app = ctx.getApplicationContext();
        listener = (prefs, key) -> {
            // A null key is ignored, as are keys not in NAMES.
            if (key == null || !NAMES.containsKey(key)) return;
            // getAll returns the stored value whatever its type; a removed key gives null, which
            // describe reports as "cleared".
            Object val = prefs.getAll().get(key);
            add(app, "⚙️ Setting changed: " + NAMES.get(key) + " → " + describe(key, val));
        };
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Turns a stored value into short log text: null becomes "cleared", booleans become on/off,
     * contact lists become a count, JSON arrays an item count, and other values a quoted string.
     */
    private static String describe(String key, Object v) {
        if (v == null) return "cleared";
        if (v instanceof Boolean) return (Boolean) v ? "on" : "off";
        String s = String.valueOf(v).trim();
        // Contact lists are newline-separated text; log a COUNT, not the names or numbers.
        if ("privateContacts".equals(key) || "contacts".equals(key)) {
            // Counts non-blank lines, so "Ann\n\nBob" gives "2 people".
            int c = 0; for (String x : s.split("\n")) if (!x.trim().isEmpty()) c++;
            return c + (c == 1 ? " person" : " people");
        }
        // Any value starting with "[" is read as a JSON array; if it fails to parse, c stays 0 and
        // it shows as "0 items".
        if (s.startsWith("[")) {
            int c = 0; try { c = new JSONArray(s).length(); } catch (Exception ignored) {}
            return c + (c == 1 ? " item" : " items");
        }
        if ("privateContacts".equals(key) || "contacts".equals(key)) {
            int c = 0; for (String x : s.split("\n")) if (!x.trim().isEmpty()) c++;
            return c + (c == 1 ? " person" : " people");
        }
        // Values over 60 characters are cut to 57 plus an ellipsis, 58 in all; after trimming, an
        // empty value shows as "(empty)".
        if (s.length() > 60) s = s.substring(0, 57) + "…";
        return s.isEmpty() ? "(empty)" : "\"" + s + "\"";
    }
}
