/*
 * Screens texts and calls from numbers outside the contacts for scam signs, using settings from
 * the shared Prefs store and reporting through notifications. A text goes through check, which
 * counts signs from signs and riskyLink against the chosen threshold and returns a block or warn
 * verdict. Separately, onText compares a code-bearing text's arrival with the last stranger call,
 * which checkLastCall records through noteStrangerCall. One static ContentObserver, registered by
 * watchCalls and removed by stopWatching, runs checkLastCall on every call-log change.
 * Notification buttons come back through onAction, and bindCard builds a settings card that writes
 * the same preference keys the checks read.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scam shield: extra checks on texts and calls from numbers that aren't in
 * the contacts. Four parts:
 *
 *  1. Code guard — a verification-code text arriving shortly after a stranger
 *     call gets a "don't share that code" warning (the text still arrives —
 *     this is only a warning).
 *  2. Risky links — a text containing a dodgy link (shortener, number-only
 *     host, punycode host, fake brand spelling like paypa1/usps-…/amaz0n, or a
 *     typical scam ending like .top/.xyz/.icu) can be warned (default) or
 *     auto-blocked.
 *  3. Scam score — counts warning signs (stranger, link, urgency language,
 *     money language, brand mention) and blocks once the count reaches the
 *     chosen threshold (default balanced = 3).
 *  4. After-call check — when a call from a non-contact ends, offer
 *     Look up / Block / Report / It's fine.
 *
 * The code guard never contains or acts on the message's code — it only
 * warns that codes shouldn't be shared.
 */
public final class Shield {

    /** Notification action broadcast sent to ScheduledReceiver. */
    public static final String ACTION = "com.talvalia.autoreply.SHIELD";

    /**
     * Prefix of the channel id; notify appends the importance level, so each importance gets its
     * own channel.
     */
    private static final String CHANNEL = "shield";
    /**
     * Fixed per-kind notification ids, so a new alert of one kind replaces the previous one and
     * clearAll can cancel all three. notify also multiplies the id by ten to form PendingIntent
     * request codes.
     */
    private static final int ID_CODE = 6100;
    private static final int ID_CALL = 6200;
    private static final int ID_LINK = 6300;

    /** Watches the call log while registered. */
    private static ContentObserver observer;

    /**
     * Static-only holder; no instances.
     */
    private Shield() {}

    /**
     * Builds a fresh Prefs wrapper on every call and reads its raw SharedPreferences, so each
     * getter below sees the latest stored value.
     */
    private static SharedPreferences sp(Context c) { return new Prefs(c).raw(); }

    /**
     * The master switch defaults to on when the key has never been written.
     */
    public static boolean on(Context c) { return sp(c).getBoolean("shieldOn", true); }
    /**
     * Every part is gated by the master switch, so turning the shield off disables code guard even
     * if its own key is still true.
     */
    static boolean codeGuard(Context c) { return on(c) && sp(c).getBoolean("shieldCode", true); }
    /**
     * The window in minutes, default 10; only read here, and the settings card only shows it in a
     * label.
     */
    static int codeMinutes(Context c) { return sp(c).getInt("shieldCodeMin", 10); }
    /**
     * Returns "off" while the master switch is off, so callers can test a single value instead of
     * checking the master switch too.
     */
    static String links(Context c) { return on(c) ? sp(c).getString("shieldLinks", "warn") : "off"; }
    /**
     * The same master gating as links; the returned level feeds threshold.
     */
    static String score(Context c) { return on(c) ? sp(c).getString("shieldScore", "balanced") : "off"; }
    /**
     * This gate is applied only after checkLastCall has already recorded the stranger call. Code
     * guard therefore still works with the after-call prompt turned off.
     */
    static boolean afterCall(Context c) { return on(c) && sp(c).getBoolean("shieldAfterCall", true); }

    // ── link + score analysis ───────────────────────────────────────────────

    private static final Pattern URL = Pattern.compile(
            "(?i)\\b((?:https?://)?\\d{1,3}(?:\\.\\d{1,3}){3}(?:[:/][^\\s]*)?"
            + "|(?:https?://)?(?:[a-z0-9-]+\\.)+[a-z]{2,}(?:/[^\\s]*)?)");

    /** Shorteners: the "where does this actually go?" links scams hide behind. */
    private static final String[] SHORTENERS = {
            "bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly", "is.gd", "buff.ly",
            "rebrand.ly", "cutt.ly", "shorturl.at", "rb.gy", "t.ly", "tiny.cc",
            "s.id", "lnkd.in"};

    /** Top-level domains treated as risky link endings. */
    private static final String[] BAD_ENDINGS = {
            "top", "xyz", "icu", "click", "buzz", "cfd", "sbs", "rest", "cam", "gq",
            "tk", "ml", "cf", "ga", "monster", "quest", "bond", "zip", "mov", "lol",
            "cyou"};

    /** Classic look-alike spellings of big brands in lookalike domains. */
    private static final Pattern FAKE_BRAND = Pattern.compile(
            "(?i)(paypa1|pay-pal|amaz0n|amazn|app1e|apple-id|g00gle|netf1ix|micros0ft|"
            + "wellsfarg0|chase-|-chase|usps-|-usps|ups-track|fedex-|dhl-|irs-|-irs|"
            + "ezpass-|e-zpass-|toll-|-toll|dmv-|bankofamerica-|coinbase-|venmo-|zelle-|"
            + "cashapp-)");

    /** Urgency/finality language. */
    private static final Pattern URGENCY = Pattern.compile(
            "(?i)\\b(urgent|immediately|final notice|act now|within 24 ?h(ou)?rs?|"
            + "within \\d+ ?h(ou)?rs?|today only|last chance|suspend(ed)?|locked|"
            + "deactivat\\w*|expire[sd]?|overdue|unpaid|past due|verify your "
            + "(account|identity)|confirm your (account|identity)|unusual "
            + "(activity|sign[- ]?in)|will be (closed|charged|cancell?ed))\\b");

    /** Money/gift-card language. */
    private static final Pattern MONEY = Pattern.compile(
            "(?i)(gift ?cards?|bitcoin|crypto|wire (transfer|money)|zelle|venmo|"
            + "cash ?app|western union|refund|you('ve| have)? won|prize|reward|owe|"
            + "\\$\\s?\\d)");

    /** Impersonation of services/brands commonly spoofed in texts. */
    private static final Pattern BRAND = Pattern.compile(
            "(?i)\\b(usps|ups|fedex|dhl|irs|ssa|social security|medicare|amazon|paypal|"
            + "apple|netflix|microsoft|chase|wells fargo|bank of america|citi(bank)?|"
            + "capital one|coinbase|e-?zpass|toll|dmv|geek squad|norton|mcafee|your bank)\\b");

    /** Reason string if the text carries a risky link, else null. */
    public static String riskyLink(String body) {
        // A null body has no links; an empty body simply finds no URL matches.
        if (body == null) return null;
        // URL matches either a dotted four-number address or a dotted hostname with a letter
        // ending of at least two letters, each with an optional scheme and path. Every match is
        // tested in turn, and the first risky one decides the reason.
        Matcher m = URL.matcher(body);
        while (m.find()) {
            String host = m.group(1).toLowerCase(Locale.US)
                    .replaceFirst("^https?://", "");
            // Keeps only the part before the first '/', '?', '#' or ':', e.g.
            // "usps-track.top/pay?id=1" gives "usps-track.top" and "1.2.3.4:8080" gives "1.2.3.4".
            String hostOnly = host.split("[/?#:]")[0];
            if (hostOnly.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                return "number-only link";
            }
            // Punycode labels start with "xn--", either as the whole host's first label or as any
            // later label.
            if (hostOnly.startsWith("xn--") || hostOnly.contains(".xn--")) {
                return "disguised link";
            }
            for (String s : SHORTENERS) {
                if (hostOnly.equals(s) || hostOnly.endsWith("." + s)) {
                    return "shortened link (" + s + ")";
                }
            }
            // Takes the text after the last dot; URL always requires a dot, so this is the final
            // label, e.g. "top" for "usps-track.top".
            String tld = hostOnly.substring(hostOnly.lastIndexOf('.') + 1);
            for (String bad : BAD_ENDINGS) {
                // Endings are checked before brand spellings, so "usps-track.top" is reported as
                // "risky link .top" rather than as a fake brand link.
                if (tld.equals(bad)) return "risky link ." + bad;
            }
            // Searched inside the host only, so a look-alike spelling in the path does not count.
            if (FAKE_BRAND.matcher(hostOnly).find()) {
                return "fake brand link (" + hostOnly + ")";
            }
        }
        // No match was risky, or the body had no links at all.
        return null;
    }

    /**
     * The warning signs present in this text. "stranger" always counts; a
     * risky link adds both its reason and "link".
     */
    public static List<String> signs(String body) {
        // Each entry is one point for check, so the list size is the score.
        List<String> out = new ArrayList<>();
        // Added before the null test, so even a null body scores 1.
        out.add("stranger");
        if (body == null) return out;
        String risky = riskyLink(body);
        // A risky link contributes two entries, its reason and "link", which is how it counts
        // double. Otherwise any plain link found by ReplyLogic.hasLink or URL adds just "link".
        if (risky != null) { out.add(risky); out.add("link"); }
        else if (ReplyLogic.hasLink(body) || URL.matcher(body).find()) out.add("link");
        if (URGENCY.matcher(body).find()) out.add("urgency");
        if (MONEY.matcher(body).find()) out.add("money");
        Matcher b = BRAND.matcher(body);
        // Only the first brand mention is recorded, uppercased; for example "your usps parcel"
        // adds "brand: USPS".
        if (b.find()) out.add("brand: " + b.group(1).toUpperCase(Locale.US));
        return out;
    }

    /** Score level → minimum signs required to block. */
    static int threshold(String level) {
        // Any level other than strict or relaxed, including an unknown string, falls back to 3.
        // Because "stranger" is always present, strict needs just one more sign.
        switch (level) {
            case "strict": return 2;
            case "relaxed": return 4;
            default: return 3; // balanced
        }
    }

    /**
     * The shield's decision for a text: "block:reason", "warn:reason", or null.
     */
    public static String check(Context c, String sender, String body) {
        // Returns null when the master switch is off, so links and score below never read as "off"
        // for that reason.
        if (!on(c) || body == null) return null;
        String risky = riskyLink(body);
        String linkMode = links(c);
        String scoreLevel = score(c);
        if (!"off".equals(scoreLevel)) {
            List<String> signs = signs(body);
            int points = signs.size();
            if (points >= threshold(scoreLevel)) {
                List<String> shown = new ArrayList<>(signs);
                // Removes only the single generic entry; the risky link's reason stays in the
                // list, yet the points still include the removed "link".
                shown.remove("link"); // the generic link sign isn't listed
                return "block:scam score " + points + " ("
                        + String.join(", ", shown) + ")";
            }
        }
        // Only reached when the score is off or below its threshold; link mode "off" falls through
        // to null.
        if (risky != null && "block".equals(linkMode)) return "block:" + risky;
        if (risky != null && "warn".equals(linkMode)) return "warn:" + risky;
        return null;
    }

    // ── code guard ──────────────────────────────────────────────────────────

    /** Remembers the latest call from a stranger. */
    public static void noteStrangerCall(Context c, String number, long whenMs) {
        // Null or blank numbers are never stored, so the warning text always has a caller to name.
        if (number == null || number.trim().isEmpty()) return;
        SharedPreferences p = sp(c);
        // The stored time only moves forward, so a report about an older call never replaces a
        // newer one. Number and time are written together in one edit.
        if (whenMs > p.getLong("shieldCallAt", 0L)) {
            p.edit().putLong("shieldCallAt", whenMs)
                    .putString("shieldCallNum", number).apply();
        }
    }

    /**
     * A text arrived: if it carries a code and a stranger call landed shortly
     * before it, warn not to share the code.
     */
    public static void onText(Context c, String sender, String body) {
        // ReplyLogic.hasCode decides whether the text carries a code; the code itself is never
        // read or stored here.
        if (!codeGuard(c) || body == null || !ReplyLogic.hasCode(body)) return;
        SharedPreferences p = sp(c);
        long callAt = p.getLong("shieldCallAt", 0L);
        // With the default 10 minutes this is 600,000 ms.
        long window = codeMinutes(c) * 60_000L;
        long age = System.currentTimeMillis() - callAt;
        // Skips the warning if no call was ever recorded, the call is older than the window, or
        // its stored time is more than a minute ahead of now, a one-minute tolerance for clocks.
        if (callAt == 0 || age > window || age < -60_000L) return;
        String num = p.getString("shieldCallNum", "");
        // The stored time is the call's end (date plus duration), so age counts from hang-up. For
        // example, 270,000 ms gives 4, shown as "4 min after"; under 60,000 ms the text says
        // "during or right after" instead, and the floor of 1 only matters for the log wording.
        long minutes = Math.max(1, age / 60_000L);
        notify(c, ID_CODE,
                "⚠️ Don't share this code with anyone",
                "You just got a verification code " + (age < 60_000
                        ? "during or right after" : minutes + " min after")
                + " a call from " + num + ", a number not in your contacts. "
                + "Banks and companies never call to ask for codes. If someone "
                + "on the phone is asking for it, hang up.",
                NotificationManager.IMPORTANCE_HIGH,
                new String[][]{{"I'm safe", "dismiss:" + ID_CODE},
                        {"Block that caller", "block:" + num},
                        {"🚩 Report", "open:report:" + num}});
        // Writes a record of the warning to the event log, separately from the notification.
        EventLog.add(c, "🛡 Code guard: warned you not to share a code (it came "
                + (age < 60_000 ? "during" : minutes + " min after")
                + " a call from " + num + ")");
    }

    // ── risky link warning ──────────────────────────────────────────────────

    /** Warns about a risky link found in a text from this sender. */
    public static void warnLink(Context c, String sender, String reason) {
        // Only posts and logs; the text is not blocked here, and blocking happens only if the user
        // taps Block, which arrives as "blocktext:" in onAction.
        notify(c, ID_LINK, "⚠️ Risky link — don't tap it",
                "The text from " + sender + " has a " + reason + ". Scam texts "
                        + "use links like this to steal logins and card numbers.",
                NotificationManager.IMPORTANCE_DEFAULT,
                new String[][]{{"Block", "blocktext:" + sender},
                        {"🚩 Report", "open:report:" + sender},
                        {"It's fine", "allow:" + sender}});
        EventLog.add(c, "🛡 Risky link warning: text from " + sender
                + " (" + reason + ")");
    }

    // ── after-call check ────────────────────────────────────────────────────

    /** Watch the call log for new calls. */
    public static void watchCalls(Context app) {
        // Registers at most one observer per process, and only when CallTextBack reports that the
        // call log can be read.
        if (observer != null || !CallTextBack.canReadCallLog(app)) return;
        // The main-looper Handler makes onChange, and so checkLastCall, run on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean selfChange) { checkLastCall(app); }
        };
        try {
            // Passes true for descendants, so changes to individual call rows trigger onChange as
            // well as changes to the table.
            app.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI,
                    true, observer);
        } catch (Exception e) {
            // A failed registration leaves observer null, so a later watchCalls can try again.
            observer = null;
        }
    }

    /**
     * Clearing the field afterwards lets watchCalls register afresh; failures while unregistering
     * are ignored.
     */
    public static void stopWatching(Context c) {
        if (observer == null) return;
        try { c.getContentResolver().unregisterContentObserver(observer); }
        catch (Exception ignored) {}
        observer = null;
    }

    private static void checkLastCall(Context c) {
        // Sorted by DATE descending, so the first row is the newest call.
        try (Cursor cur = c.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION},
                null, null, CallLog.Calls.DATE + " DESC")) {
            if (cur == null || !cur.moveToFirst()) return;
            long id = cur.getLong(0);
            String num = cur.getString(1);
            int type = cur.getInt(2);
            long date = cur.getLong(3);
            long duration = cur.getLong(4);
            SharedPreferences p = sp(c);
            // One call-log change can fire onChange several times, so the newest row's _ID is
            // remembered and rows at or below it are skipped. The ID is stored before the type and
            // contact filters, so every newest row is handled only once.
            if (id <= p.getLong("shieldLastCallId", 0L)) return;
            p.edit().putLong("shieldLastCallId", id).apply();

            // Only incoming and missed calls count; outgoing and other types end here.
            if (type != CallLog.Calls.INCOMING_TYPE
                    && type != CallLog.Calls.MISSED_TYPE) return;
            if (num == null || num.trim().isEmpty()
                    || ContactFlags.inContacts(c, num)) return;
            // Only fresh calls — ended in the last 30 minutes.
            if (System.currentTimeMillis() - (date + duration * 1000L) > 30 * 60_000L) return;

            // Records the end of the call, date plus duration in seconds times 1000, which is the
            // time onText measures from. It runs before the after-call gate, so code guard keeps
            // working with the prompt off.
            noteStrangerCall(c, num, date + duration * 1000L);
            Prefs prefs = new Prefs(c);
            // Numbers on the Always allowed list and a paused state suppress only the prompt; the
            // call is already recorded.
            if (!afterCall(c) || prefs.isAllowed(num) || prefs.paused()) return;
            notify(c, ID_CALL, "Call from " + num + " (not in your contacts)",
                    "Was it a scam or sales call?", NotificationManager.IMPORTANCE_LOW,
                    new String[][]{{"🔍 Look up", "open:lookup:" + num},
                            {"📵 Block", "block:" + num},
                            {"🚩 Report", "open:report:" + num},
                            {"✅ It's fine", "allow:" + num}});
        } catch (Exception ignored) {}
    }

    // ── notifications + actions ─────────────────────────────────────────────

    private static void notify(Context c, int id, String title, String text,
                               int priority, String[][] actions) {
        // Returns quietly if the service is unavailable.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // IMPORTANCE_HIGH, DEFAULT and LOW give channel ids "shield4", "shield3" and "shield2". A
        // channel's importance is fixed once it is created, so each level needs its own channel.
        String ch = CHANNEL + priority;
        // Created only the first time; later calls reuse the existing channel.
        if (nm.getNotificationChannel(ch) == null) {
            String name = priority >= NotificationManager.IMPORTANCE_HIGH
                    ? "Scam shield warnings" : "Scam shield checks";
            NotificationChannel nc = new NotificationChannel(ch, name, priority);
            nc.setDescription("Code guard, risky links and after-call checks");
            nm.createNotificationChannel(nc);
        }
        Notification.Builder b = new Notification.Builder(c, ch)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        // Each button gets its own request code: ID_CODE 6100 gives 61000, 61001, 61002. With
        // FLAG_UPDATE_CURRENT, a shared code would make the buttons overwrite each other's extras.
        // Up to ten buttons fit before codes reach the next id's range.
        int code = id * 10;
        for (String[] a : actions) {
            PendingIntent pi;
            // "open:" buttons start MainActivity with the rest of the string as the "qs" extra,
            // e.g. "report:+15550100"; all other buttons go to ScheduledReceiver as a broadcast.
            if (a[1].startsWith("open:")) {
                Intent i = new Intent(c, MainActivity.class)
                        .putExtra("qs", a[1].substring(5))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pi = PendingIntent.getActivity(c, code++, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent i = new Intent(c, ScheduledReceiver.class)
                        .setAction(ACTION).putExtra("do", a[1]).putExtra("nid", id);
                pi = PendingIntent.getBroadcast(c, code++, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            b.addAction(new Notification.Action.Builder(null, a[0], pi).build());
        }
        // A refused post, such as when notification permission is missing, is dropped silently.
        try { nm.notify(id, b.build()); } catch (SecurityException ignored) {}
    }

    /** Handles the shield's notification buttons. */
    public static void onAction(Context c, Intent intent) {
        // The string has the form "verb:argument"; "dismiss:" matches no branch below, so it only
        // cancels the notification.
        String act = intent.getStringExtra("do");
        int nid = intent.getIntExtra("nid", 0);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // An id of 0 means no "nid" extra, so nothing is cancelled.
        if (nm != null && nid != 0) nm.cancel(nid);
        if (act == null) return;
        Prefs p = new Prefs(c);
        if (act.startsWith("block:")) {
            String n = act.substring("block:".length());
            List<String[]> list = p.getList("blockedCallContacts");
            // Appends the number as both entries of the pair; this code does not check whether it
            // is already listed.
            list.add(new String[]{n, n});
            p.putList("blockedCallContacts", list);
            // Runs after the list is saved, so the sync reads the updated block list.
            ContactFlags.syncAll(c, p);
            p.addLog("🛡 📵 Added " + n + " to Blocked calls (from a Scam shield alert)");
        } else if (act.startsWith("blocktext:")) {
            String n = act.substring("blocktext:".length());
            // Hands the sender to ArchiveService as "spam"; its returned text is copied into the
            // log line.
            String result = ArchiveService.requestAction(c, n, "spam", "");
            p.addLog("🛡 Blocked texts from " + n + " (risky link) — " + result);
        } else if (act.startsWith("allow:")) {
            // "It's fine" adds the sender to Always allowed.
            String n = act.substring("allow:".length());
            p.addAllowed(n);
            p.addLog("🛡 ✅ " + n + " marked fine — added to Always allowed");
        }
    }

    /** Clear every shield notification. */
    public static void clearAll(Context c) {
        // Cancels by the three fixed ids, so any pending shield alert is removed whatever its
        // kind.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.cancel(ID_CODE);
        nm.cancel(ID_CALL);
        nm.cancel(ID_LINK);
    }

    // ── Activity binding ────────────────────────────────────────────────────

    private interface StringSetter { void set(String v); }
    /**
     * Small callbacks so radios and check can hand chosen values back to bindCard, which persists
     * them.
     */
    private interface FlagSetter { void set(boolean v); }

    /** Live "See what it caught" card views, kept so refreshCatch can repaint them. */
    private static TextView catchHead, catchLine;

    /** Fill the Scam-shield card: master toggle + the four parts, all
     *  persisting the moment they're touched. */
    public static void bindCard(Activity act, int containerId) {
        // Does nothing if the activity has no view with this id.
        LinearLayout host = act.findViewById(containerId);
        if (host == null) return;
        // Clears earlier content, so binding again does not duplicate the card's views.
        host.removeAllViews();
        SharedPreferences p = sp(act);

        Switch master = new Switch(act);
        master.setText("🛡️  Scam shield");
        master.setTextSize(17);
        master.setTypeface(master.getTypeface(), android.graphics.Typeface.BOLD);
        // Reflects the stored value before the listener is attached, so setting it here writes
        // nothing.
        master.setChecked(on(act));
        host.addView(master);
        TextView summary = new TextView(act, null, 0, R.style.Muted);
        summary.setId(View.generateViewId());
        host.addView(summary);

        // Shared by every control below, so any change immediately rewrites the status line;
        // summary lists the parts even while the master switch is off, so "Off." is chosen here.
        final Runnable refreshSummary = () -> summary.setText(on(act)
                ? "✅ On — " + summary(act) : "Off.");
        refreshSummary.run();

        master.setOnCheckedChangeListener((b, on) -> {
            // The listener's boolean parameter shadows the name of the on() method; refreshSummary
            // still calls the method and reads the value just saved.
            p.edit().putBoolean("shieldOn", on).apply();
            refreshSummary.run();
        });

        // Outlined card that summarizes the week's catches and opens the full list.
        {
            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setTag("keep");
            boolean dark = Themes.isDark(act);
            android.graphics.drawable.GradientDrawable box =
                    new android.graphics.drawable.GradientDrawable();
            box.setCornerRadius(Look.r(Math.round(act.getResources()
                    .getDisplayMetrics().density * 10)));
            box.setColor(dark ? 0xFF0C2A47 : 0xFFE6F1FB);
            // The stroke is at least one pixel even on low-density screens where 1.5 times the
            // density rounds down to 1 or less.
            box.setStroke(Math.max(1, Math.round(act.getResources()
                    .getDisplayMetrics().density * 1.5f)),
                    dark ? 0xFF64B5F6 : 0xFF1565C0);
            card.setBackground(box);
            // Ten density-independent pixels in screen pixels; at density 2.75 this is 28, and the
            // three-quarter padding and margin below are 21.
            int dp10 = Math.round(act.getResources().getDisplayMetrics().density * 10);
            card.setPadding(dp10, dp10 * 3 / 4, dp10, dp10 * 3 / 4);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp10 * 3 / 4;
            card.setLayoutParams(lp);

            // Stored in static fields so refreshCatch can update the card later; the latest
            // bindCard replaces them.
            catchHead = new TextView(act);
            catchHead.setTextSize(14);
            catchHead.setTypeface(catchHead.getTypeface(), android.graphics.Typeface.BOLD);
            catchHead.setTextColor(dark ? 0xFF64B5F6 : 0xFF1565C0);
            card.addView(catchHead);
            catchLine = new TextView(act);
            catchLine.setTextSize(13);
            catchLine.setAlpha(0.8f);
            card.addView(catchLine);
            card.setOnClickListener(v -> {
                // The flag is set just before ProtectionActivity is started.
                AppLock.internalNav = true;
                act.startActivity(new android.content.Intent(act,
                        ProtectionActivity.class));
            });
            host.addView(card);
        }
        // Fills the card right away, since refreshCatch does nothing until catchHead exists.
        refreshCatch(act);

        host.addView(muted(act,
                "Extra checks on texts and calls from numbers that aren't in "
                        + "your contacts. Always allowed numbers are never blocked."));

        host.addView(heading(act, "🛡️ Code guard"));
        // The minute count is read once when the card is built.
        host.addView(check(act, "Warn me if a code arrives within "
                        + codeMinutes(act) + " minutes of a call from a stranger "
                        + "(the code still arrives — it's only a warning)",
                sp(act).getBoolean("shieldCode", true), v -> {
            p.edit().putBoolean("shieldCode", v).apply();
            refreshSummary.run();
        }));

        host.addView(heading(act, "🔗 Risky links"));
        host.addView(muted(act, "Shortened links (bit.ly…), fake brand spellings "
                + "(paypa1, usps-…), number-only links and scam endings "
                + "(.top .xyz .icu .click …)."));
        // Each option pairs the stored value with its label; the current setting is pre-checked by
        // value.
        host.addView(radios(act, new String[][]{
                {"off", "Off"},
                {"warn", "Warn me but let it through"},
                {"block", "Block texts with risky links"}},
                sp(act).getString("shieldLinks", "warn"), v -> {
            p.edit().putString("shieldLinks", v).apply();
            refreshSummary.run();
        }));

        host.addView(heading(act, "🎯 Scam score"));
        host.addView(muted(act, "Adds up warning signs: a stranger, a link (a "
                + "risky one counts double), urgency (final notice, within 24 "
                + "hours…), money (gift cards, crypto, Zelle…) and a brand "
                + "(USPS, IRS, toll, your bank…). Blocks when the total reaches "
                + "the level you pick."));
        // The stored values are the level names that threshold understands.
        host.addView(radios(act, new String[][]{
                {"off", "Off"},
                {"relaxed", "Relaxed — 4 or more signs"},
                {"balanced", "Balanced — 3 or more signs"},
                {"strict", "Strict — 2 or more signs"}},
                sp(act).getString("shieldScore", "balanced"), v -> {
            p.edit().putString("shieldScore", v).apply();
            refreshSummary.run();
        }));

        host.addView(heading(act, "📞 After-call check"));
        // Toggles only the prompt; the call-log watcher and code guard are unaffected.
        host.addView(check(act, "After a call from a stranger ends, offer Look up, "
                        + "Block or Report (✅ It's fine adds them to Always allowed). "
                        + "Needs Call logs allowed.",
                sp(act).getBoolean("shieldAfterCall", true), v -> {
            p.edit().putBoolean("shieldAfterCall", v).apply();
            refreshSummary.run();
        }));

        host.addView(muted(act, "Blocked texts show their reasons in History "
                + "(e.g. \"scam score 4 (stranger, risky link .top, urgency, "
                + "brand: USPS)\") — tap 🔓 Unblock or ✅ Always allow there "
                + "if one was wrong."));
    }

    /** Repaint the live "what the shield caught this week" card, if bound. */
    public static void refreshCatch(android.content.Context c) {
        // Does nothing until bindCard has created the card views.
        if (catchHead == null) return;
        long now = System.currentTimeMillis();
        // The window is the last seven days, 7 × 86,400,000 = 604,800,000 ms before now, up to now
        // + 1.
        java.util.Map<String, Integer> m = ProtectionActivity.counts(c,
                now - 7L * 86_400_000L, now + 1);
        int total = ProtectionActivity.total(m);
        catchHead.setText("🛡️ See what it caught  ·  " + total + " this week ›");
        String parts = ProtectionActivity.line(m);
        // An empty line from ProtectionActivity means nothing was counted in the window.
        catchLine.setText(parts.isEmpty() ? "Nothing caught in the last 7 days."
                : parts);
        catchHead.setContentDescription("See what Scam shield caught: "
                + total + " this week");
    }

    /** One-line state for the card header, e.g. "code guard, risky links:
     *  warn, scam score: balanced, after-call check." */
    static String summary(Context c) {
        // Reads the raw keys with the same defaults the getters use, but without the master gate.
        // With all four parts off it returns "every part is off.".
        List<String> parts = new ArrayList<>();
        if (sp(c).getBoolean("shieldCode", true)) parts.add("code guard");
        String l = sp(c).getString("shieldLinks", "warn");
        if (!"off".equals(l)) parts.add("risky links: " + l);
        String s = sp(c).getString("shieldScore", "balanced");
        if (!"off".equals(s)) parts.add("scam score: " + s);
        if (sp(c).getBoolean("shieldAfterCall", true)) parts.add("after-call check");
        return parts.isEmpty() ? "every part is off." : String.join(", ", parts) + ".";
    }

    private static RadioGroup radios(Activity act, String[][] options,
                                     String current, StringSetter setter) {
        // Each button gets a generated id so the group can report which one is checked. If current
        // matches no option, none is checked.
        RadioGroup g = new RadioGroup(act);
        for (String[] o : options) {
            RadioButton rb = new RadioButton(act);
            rb.setId(View.generateViewId());
            rb.setText(o[1]);
            rb.setTag(o[0]);
            g.addView(rb);
            // Checked before the listener is attached below, so building the group does not
            // trigger a write.
            if (o[0].equals(current)) rb.setChecked(true);
        }
        g.setOnCheckedChangeListener((group, id) -> {
            View v = group.findViewById(id);
            // The listener passes back the tag, the stored value, not the label; a null view is
            // ignored.
            if (v != null) setter.set((String) v.getTag());
        });
        return g;
    }

    private static CheckBox check(Activity act, String label, boolean checked,
                                  FlagSetter setter) {
        CheckBox cb = new CheckBox(act);
        cb.setText(label);
        // Set before the listener is attached, so the initial state is not written back.
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener((b, v) -> setter.set(v));
        return cb;
    }

    private static TextView heading(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(14);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        // The top padding of ten density-independent pixels separates each heading from the
        // section above it.
        t.setPadding(0, Math.round(c.getResources().getDisplayMetrics().density * 10),
                0, 0);
        return t;
    }

    private static TextView muted(Context c, String text) {
        // Uses the app's Muted style for secondary text, the same style as the summary line.
        TextView t = new TextView(c, null, 0, R.style.Muted);
        t.setText(text);
        return t;
    }
}
