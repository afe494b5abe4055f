package com.talvalia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Prefs {
    private static final String FILE = "settings";
    private static final String COOLDOWN_FILE = "cooldowns";
    public static final String MODE_ALWAYS = "always";
    public static final String MODE_BUSY = "busy";

    public static final String DEFAULT_UNKNOWN_MESSAGE = "Thanks for your message! I don't have your number saved — I'll get back to you as soon as I can.";
    // Labels for the archive speed setting (index 0..3).
    public static final String[] SPEED_NAMES = { "Careful", "Normal", "Fast", "Fastest" };
    private static final Object LOG_LOCK = new Object();

    private final SharedPreferences settings;
    private final SharedPreferences cooldowns;
    private final Context ctx;

    public Prefs(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        settings  = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        cooldowns = ctx.getSharedPreferences(COOLDOWN_FILE, Context.MODE_PRIVATE);
        migrateUnknownSwitch();
    }

    /**
     * One-time migration: "unknownSwitch" starts as a copy of the old
     * "enabled" flag, so an existing install keeps replying to unknown numbers.
     */
    private void migrateUnknownSwitch() {
        if (settings.getBoolean("unknownSwitchMigrated", false)) return;
        boolean was = settings.getBoolean("enabled", false);
        SharedPreferences.Editor e = settings.edit().putBoolean("unknownSwitch", was);
        // Carry the general reply message over as the unknown-number message
        // when the unknown-number reply was never turned on separately.
        if (was && !settings.getBoolean("unknownReplyOn", false)) {
            e.putString("unknownMessage", message());
        }
        e.putBoolean("unknownSwitchMigrated", true).apply();
    }

    // ---- auto-reply master toggle ----
    public boolean unknownSwitch() { return settings.getBoolean("unknownSwitch", false); }
    public void setUnknownSwitch(boolean on) { settings.edit().putBoolean("unknownSwitch", on).apply(); }
    public boolean enabled() { return settings.getBoolean("enabled", false); }
    public void setEnabled(boolean v) { settings.edit().putBoolean("enabled", v).apply(); }
    public String message() {
        return settings.getString("message", "Hi, I can't reply right now. I'll get back to you as soon as I can.");
    }
    public void setMessage(String v) { settings.edit().putString("message", v).apply(); }

    // "always" | "busy"
    public String mode() { return settings.getString("mode", MODE_ALWAYS); }
    public void setMode(String v) { settings.edit().putString("mode", v).apply(); }

    public boolean busyWhenDnd() { return settings.getBoolean("busyDnd", true); }
    public void setBusyWhenDnd(boolean v) { settings.edit().putBoolean("busyDnd", v).apply(); }
    public boolean busyOnSchedule() { return settings.getBoolean("busySchedule", false); }
    public void setBusyOnSchedule(boolean v) { settings.edit().putBoolean("busySchedule", v).apply(); }

    // minutes past midnight
    public int startMin() { return settings.getInt("startMin", 9 * 60); }
    public void setStartMin(int v) { settings.edit().putInt("startMin", v).apply(); }
    public int endMin() { return settings.getInt("endMin", 17 * 60); }
    public void setEndMin(int v) { settings.edit().putInt("endMin", v).apply(); }

    public boolean contactsOnly() { return settings.getBoolean("contactsOnly", false); }
    public void setContactsOnly(boolean v) { settings.edit().putBoolean("contactsOnly", v).apply(); }

    public List<String[]> contacts() { return list("contacts"); }
    public void setContacts(List<String[]> v) { setList("contacts", v); }

    // ---- private chats ----
    public List<String[]> privateContacts() { return list("privateContacts"); }
    public boolean privateOn() { return settings.getBoolean("privateOn", true); }
    public void setPrivateOn(boolean v) { settings.edit().putBoolean("privateOn", v).apply(); }
    public void setPrivateContacts(List<String[]> v) { setList("privateContacts", v); }
    public boolean privateMarkRead() { return settings.getBoolean("privateMarkRead", true); }
    public void setPrivateMarkRead(boolean v) { settings.edit().putBoolean("privateMarkRead", v).apply(); }
    public boolean privateArchive() { return settings.getBoolean("privateArchive", true); }
    public void setPrivateArchive(boolean v) { settings.edit().putBoolean("privateArchive", v).apply(); }
    public boolean keepArchived() { return settings.getBoolean("keepArchived", false); }
    public void setKeepArchived(boolean v) { settings.edit().putBoolean("keepArchived", v).apply(); }
    public boolean leaveArchiveOn() { return settings.getBoolean("leaveArchiveOn", true); }
    public void setLeaveArchiveOn(boolean v) { settings.edit().putBoolean("leaveArchiveOn", v).apply(); }
    public boolean leaveArchiveAlways() { return settings.getBoolean("leaveArchiveAlways", true); }
    public void setLeaveArchiveAlways(boolean v) { settings.edit().putBoolean("leaveArchiveAlways", v).apply(); }
    // Auto archive. Off by default.
    public boolean autoArchiveOn() { return settings.getBoolean("autoArchiveOn", false); }
    public void setAutoArchiveOn(boolean v) { settings.edit().putBoolean("autoArchiveOn", v).apply(); }
    public boolean autoArchiveAll() { return settings.getBoolean("autoArchiveAll", false); }
    public void setAutoArchiveAll(boolean v) { settings.edit().putBoolean("autoArchiveAll", v).apply(); }
    // 0 = never swept
    public long lastAutoArchive() { return settings.getLong("lastAutoArchive", 0); }
    public void setLastAutoArchive(long v) { settings.edit().putLong("lastAutoArchive", v).apply(); }

    // ---- auto-reply to unknown numbers ----
    public boolean unknownReplyOn() { return settings.getBoolean("unknownReplyOn", false); }
    public void setUnknownReplyOn(boolean v) { settings.edit().putBoolean("unknownReplyOn", v).apply(); }
    // A blank message falls back to the built-in default.
    public String unknownMessage() {
        String m = settings.getString("unknownMessage", DEFAULT_UNKNOWN_MESSAGE);
        return (m == null || m.trim().isEmpty()) ? DEFAULT_UNKNOWN_MESSAGE : m;
    }
    public void setUnknownMessage(String v) { settings.edit().putString("unknownMessage", v).apply(); }
    public boolean hideUnknown() { return settings.getBoolean("hideUnknown", false); }
    public void setHideUnknown(boolean v) { settings.edit().putBoolean("hideUnknown", v).apply(); }
    public boolean archiveUnknown() { return settings.getBoolean("archiveUnknown", false); }
    public void setArchiveUnknown(boolean v) { settings.edit().putBoolean("archiveUnknown", v).apply(); }
    public boolean deleteUnknown() { return settings.getBoolean("deleteUnknown", false); }
    public void setDeleteUnknown(boolean v) { settings.edit().putBoolean("deleteUnknown", v).apply(); }
    public boolean spamUnknown() { return settings.getBoolean("spamUnknown", false); }
    public void setSpamUnknown(boolean v) { settings.edit().putBoolean("spamUnknown", v).apply(); }
    public boolean reportSpam() { return settings.getBoolean("reportSpam", false); }
    public void setReportSpam(boolean v) { settings.edit().putBoolean("reportSpam", v).apply(); }
    // Remembered bottom-tab selection.
    public int lastTab() { return settings.getInt("lastTab", 0); }
    public void setLastTab(int v) { settings.edit().putInt("lastTab", v).apply(); }
    // App lock. On by default.
    public boolean appLock() { return settings.getBoolean("appLock", true); }
    public void setAppLock(boolean v) { settings.edit().putBoolean("appLock", v).apply(); }

    // ---- call text-back ----
    public static final String DEFAULT_CALL_TEXT =
            "Sorry I missed your call. I'll get back to you as soon as I can.";
    public boolean callTextOn() { return settings.getBoolean("callTextOn", false); }
    public void setCallTextOn(boolean v) { settings.edit().putBoolean("callTextOn", v).apply(); }
    public String callTextMessage() {
        String m = settings.getString("callTextMessage", DEFAULT_CALL_TEXT);
        return (m == null || m.trim().isEmpty()) ? DEFAULT_CALL_TEXT : m;
    }
    public void setCallTextMessage(String v) { settings.edit().putString("callTextMessage", v).apply(); }
    public boolean callTextOnlyChosen() { return settings.getBoolean("callTextOnlyChosen", false); }
    public void setCallTextOnlyChosen(boolean v) { settings.edit().putBoolean("callTextOnlyChosen", v).apply(); }

    // ---- vacation mode ----
    public static final String DEFAULT_VACATION =
            "I'm away on vacation and will reply when I'm back. Thanks for your patience!";
    public boolean vacationOn() { return settings.getBoolean("vacationOn", false); }
    public void setVacationOn(boolean v) { settings.edit().putBoolean("vacationOn", v).apply(); }
    public String vacationMessage() {
        String m = settings.getString("vacationMessage", DEFAULT_VACATION);
        return (m == null || m.trim().isEmpty()) ? DEFAULT_VACATION : m;
    }
    public void setVacationMessage(String v) { settings.edit().putString("vacationMessage", v).apply(); }
    // End time (epoch ms); 0 = no end date.
    public long vacationUntil() { return settings.getLong("vacationUntil", 0L); }
    public void setVacationUntil(long v) { settings.edit().putLong("vacationUntil", v).apply(); }
    public boolean vacationUnknown() { return settings.getBoolean("vacationUnknown", false); }
    public void setVacationUnknown(boolean v) { settings.edit().putBoolean("vacationUnknown", v).apply(); }
    // Vacation is on and not past its end time.
    public boolean vacationActive() {
        if (!vacationOn()) return false;
        long until = vacationUntil();
        return until == 0 || System.currentTimeMillis() <= until;
    }

    // ---- archive speed ----
    // A one-time reset moves every install to the middle speed.
    public int archiveSpeed() {
        if (!settings.getBoolean("speedReset931", false)) {
            settings.edit().putBoolean("speedReset931", true)
                    .putInt("archiveSpeed", 1).apply(); // 1 = Normal
        }
        return Math.max(0, Math.min(SPEED_NAMES.length - 1, settings.getInt("archiveSpeed", 1)));
    }
    public void setArchiveSpeed(int i) {
        settings.edit().putInt("archiveSpeed", Math.max(0, Math.min(SPEED_NAMES.length - 1, i))).apply();
    }
    public boolean coverFill() { return settings.getBoolean("coverFill", true); }
    public void setCoverFill(boolean v) { settings.edit().putBoolean("coverFill", v).apply(); }

    // ---- birthday texts ----
    public static final String DEFAULT_BDAY =
            "Happy birthday, {name}! \uD83C\uDF82\uD83C\uDF89 Hope you have a great day!";
    public boolean bdayOn() { return settings.getBoolean("bdayOn", false); }
    public void setBdayOn(boolean v) { settings.edit().putBoolean("bdayOn", v).apply(); }
    public String bdayMessage() {
        String m = settings.getString("bdayMessage", DEFAULT_BDAY);
        return (m == null || m.trim().isEmpty()) ? DEFAULT_BDAY : m;
    }
    public void setBdayMessage(String v) { settings.edit().putString("bdayMessage", v).apply(); }
    // Minutes past midnight (default 9:00 AM).
    public int bdayMinute() { return settings.getInt("bdayMinute", 9 * 60); }
    public void setBdayMinute(int m) { settings.edit().putInt("bdayMinute", m).apply(); }
    public Set<String> bdaySkip() { return new HashSet<>(settings.getStringSet("bdaySkip", new HashSet<>())); }
    public void setBdaySkip(Set<String> v) { settings.edit().putStringSet("bdaySkip", v).apply(); }

    // ---- private-chat auto delete ----
    public boolean privDeleteOn() { return settings.getBoolean("privDeleteOn", false); }
    public void setPrivDeleteOn(boolean v) { settings.edit().putBoolean("privDeleteOn", v).apply(); }
    public int privDeleteDays() { return Math.max(1, settings.getInt("privDeleteDays", 30)); }
    public void setPrivDeleteDays(int v) { settings.edit().putInt("privDeleteDays", Math.max(1, v)).apply(); }

    // ---- spam filters ----
    public boolean spamFiltersOn() { return settings.getBoolean("spamFiltersOn", false); }
    public void setSpamFiltersOn(boolean v) { settings.edit().putBoolean("spamFiltersOn", v).apply(); }
    public static final String SPAM_BLOCK = "block";
    public static final String SPAM_HIDE = "hide";
    public static final String SPAM_ARCHIVE = "archive";
    public static final String SPAM_DELETE = "delete";
    public String spamAction() { return settings.getString("spamAction", SPAM_BLOCK); }
    public void setSpamAction(String v) { settings.edit().putString("spamAction", v).apply(); }
    // [type, value] pairs
    public List<String[]> spamFilters() {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(settings.getString("spamFilters", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new String[]{ o.optString("t"), o.optString("v") });
            }
        } catch (Exception ignored) {}
        return out;
    }
    public void setSpamFilters(List<String[]> v) {
        JSONArray a = new JSONArray();
        try {
            for (String[] p : v) a.put(new JSONObject().put("t", p[0]).put("v", p[1]));
        } catch (Exception ignored) {}
        settings.edit().putString("spamFilters", a.toString()).apply();
    }

    // ---- unknown-number reply summary ----
    public boolean summaryOn() { return settings.getBoolean("summaryOn", true); }
    public void setSummaryOn(boolean v) { settings.edit().putBoolean("summaryOn", v).apply(); }

    // ---- driving mode ----
    public boolean driveOn() { return settings.getBoolean("driveOn", false); }
    public void setDriveOn(boolean v) { settings.edit().putBoolean("driveOn", v).apply(); }
    public String driveMessage() {
        String m = settings.getString("driveMessage", DEFAULT_DRIVE);
        return (m == null || m.trim().isEmpty()) ? DEFAULT_DRIVE : m;
    }
    public void setDriveMessage(String v) { settings.edit().putString("driveMessage", v).apply(); }
    public boolean driveUnknown() { return settings.getBoolean("driveUnknown", false); }
    public void setDriveUnknown(boolean v) { settings.edit().putBoolean("driveUnknown", v).apply(); }
    public boolean driveMissed() { return settings.getBoolean("driveMissed", true); }
    public void setDriveMissed(boolean v) { settings.edit().putBoolean("driveMissed", v).apply(); }
    // known cars: [name, address] pairs
    public static final String DEFAULT_DRIVE = "I'm driving right now — I'll text you when I get there 🚗";
    public List<String[]> driveCars() {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(settings.getString("driveCars", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new String[]{ o.optString("n"), o.optString("a") });
            }
        } catch (Exception ignored) {}
        return out;
    }
    public void setDriveCars(List<String[]> v) {
        JSONArray a = new JSONArray();
        try {
            for (String[] p : v) a.put(new JSONObject().put("n", p[0]).put("a", p[1]));
        } catch (Exception ignored) {}
        settings.edit().putString("driveCars", a.toString()).apply();
    }
    // Is this address one of the known cars? (case-insensitive)
    public boolean isDriveCar(String mac) {
        if (mac == null) return false;
        for (String[] p : driveCars())
            if (p[1].equalsIgnoreCase(mac)) return true;
        return false;
    }
    public String driveConnected() { return settings.getString("driveConnected", ""); }
    public String driveConnectedName() { return settings.getString("driveConnectedName", ""); }
    public long driveTripStart() { return settings.getLong("driveTripStart", 0); }
    // One write for the whole connect event.
    public void setDriveTrip(String connected, String name, long startMs) {
        settings.edit().putString("driveConnected", connected)
                .putString("driveConnectedName", name)
                .putLong("driveTripStart", startMs)
                .putBoolean("drivePaused", false) // a fresh connection starts live
                .apply();
    }
    public boolean drivePaused() { return settings.getBoolean("drivePaused", false); }
    public void setDrivePaused(boolean v) { settings.edit().putBoolean("drivePaused", v).apply(); }
    public boolean driveConnectedNow() { return !driveConnected().isEmpty(); }
    public boolean driveActive() { return driveOn() && driveConnectedNow() && !drivePaused(); }

    // ---- keyword auto-replies ----
    public boolean keywordOn() { return settings.getBoolean("keywordOn", false); }
    public void setKeywordOn(boolean v) { settings.edit().putBoolean("keywordOn", v).apply(); }
    public boolean keywordUnknown() { return settings.getBoolean("keywordUnknown", false); }
    public void setKeywordUnknown(boolean v) { settings.edit().putBoolean("keywordUnknown", v).apply(); }
    // rules: [keywords, reply] pairs
    public List<String[]> keywordRules() {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(settings.getString("keywordRules", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new String[]{ o.optString("k"), o.optString("a") });
            }
        } catch (Exception ignored) {}
        return out;
    }
    public void setKeywordRules(List<String[]> v) {
        JSONArray a = new JSONArray();
        try {
            for (String[] p : v) a.put(new JSONObject().put("k", p[0]).put("a", p[1]));
        } catch (Exception ignored) {}
        settings.edit().putString("keywordRules", a.toString()).apply();
    }

    // Reusable reply templates.
    private static final String[] STARTER_TEMPLATES = new String[] {
            "On my way!",
            "Can't talk right now — I'll call you back soon.",
            "Running about 10 minutes late.",
            "Yes, that works for me.",
            "Thanks! Talk soon." };
    public List<String> templates() {
        List<String> out = new ArrayList<>();
        String raw = settings.getString("templates", null);
        if (raw == null) {
            // nothing saved yet: start with the starter set
            Collections.addAll(out, STARTER_TEMPLATES);
            return out;
        }
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }
    public void setTemplates(List<String> v) {
        settings.edit().putString("templates", new JSONArray(v).toString()).apply();
    }

    // ---- missed-call auto-reply ----
    public static final String DEFAULT_MISSED = "Sorry I missed your call. I'll call you back as soon as I can.";
    public boolean missedOn() { return settings.getBoolean("missedOn", false); }
    public void setMissedOn(boolean v) { settings.edit().putBoolean("missedOn", v).apply(); }
    public String missedMessage() {
        String m = settings.getString("missedMessage", "Sorry I missed your call. I'll call you back as soon as I can.");
        return (m == null || m.trim().isEmpty()) ? "Sorry I missed your call. I'll call you back as soon as I can." : m;
    }
    public void setMissedMessage(String v) { settings.edit().putString("missedMessage", v).apply(); }
    // which callers get the missed-call text: "all" | "contacts" | "unknown"
    public static final String MISSED_ALL = "all";
    public static final String MISSED_CONTACTS = "contacts";
    public static final String MISSED_UNKNOWN = "unknown";
    public String missedWho() { return settings.getString("missedWho", MISSED_ALL); }
    public void setMissedWho(String v) { settings.edit().putString("missedWho", v).apply(); }
    public boolean missedOnlyBusy() { return settings.getBoolean("missedOnlyBusy", false); }
    public void setMissedOnlyBusy(boolean v) { settings.edit().putBoolean("missedOnlyBusy", v).apply(); }
    // color scheme; "system" follows the OS
    public String theme() { return settings.getString("theme", "system"); }
    public void setTheme(String v) { settings.edit().putString("theme", v).apply(); }
    public String lastButtonsSeen() { return settings.getString("lastButtonsSeen", ""); }
    public void setLastButtonsSeen(String v) { settings.edit().putString("lastButtonsSeen", v).apply(); }

    // ---- contact lists ----
    public static final String VOICEMAIL = "voicemailContacts";
    public static final String BLOCKED_CALLS = "blockedCallContacts";
    public static final String CALL_TEXT_PEOPLE = "callTextPeople";
    // Saves a [name, number] list; additions to and removals from the
    // voicemail and blocked-call lists are written to the activity log.
    public List<String[]> getList(String key) { return list(key); }
    public void putList(String key, List<String[]> entries) {
        if ("voicemailContacts".equals(key) || "blockedCallContacts".equals(key)) {
            List<String[]> old = list(key);
            String type = "voicemailContacts".equals(key) ? "Send to voicemail" : "Block calls";
            String icon = "voicemailContacts".equals(key) ? "\uD83D\uDCDE" : "\uD83D\uDCF5";
            for (String[] e : entries)
                if (!containsNumber(old, e[1])) addLog(icon + " Added " + who(e) + " to " + type);
            for (String[] e : old)
                if (!containsNumber(entries, e[1])) addLog(icon + " Removed " + who(e) + " from " + type);
        }
        setList(key, entries);
    }
    private static boolean containsNumber(List<String[]> list, String number) {
        String key = ReplyLogic.normalize(number);
        for (String[] e : list) if (ReplyLogic.normalize(e[1]).equals(key)) return true;
        return false;
    }
    private static String who(String[] e) {
        String name = e[0] == null ? "" : e[0].trim();
        String number = e.length > 1 && e[1] != null ? e[1].trim() : "";
        if (name.isEmpty() || ReplyLogic.normalize(name).equals(ReplyLogic.normalize(number))) return number;
        return name + " (" + number + ")";
    }

    // How a number's calls are routed: "block", "voicemail" or null.
    // Block is checked first; each list only counts while its switch is on.
    public String callMode(String number) {
        String me = ReplyLogic.normalize(number);
        if (me.isEmpty()) return null;
        if (blockCallsOn())
            for (String[] e : list("blockedCallContacts"))
                if (ReplyLogic.normalize(e[1]).equals(me)) return "block";
        if (voicemailOn())
            for (String[] e : list("voicemailContacts"))
                if (ReplyLogic.normalize(e[1]).equals(me)) return "voicemail";
        return null;
    }

    // ---- regional filter ----
    public boolean regionOn() { return settings.getBoolean("regionOn", false); }
    public void setRegionOn(boolean v) { settings.edit().putBoolean("regionOn", v).apply(); }
    public boolean regionForeign() { return settings.getBoolean("regionForeign", true); }
    public void setRegionForeign(boolean v) { settings.edit().putBoolean("regionForeign", v).apply(); }
    public boolean regionCaribbean() { return settings.getBoolean("regionCaribbean", true); }
    public void setRegionCaribbean(boolean v) { settings.edit().putBoolean("regionCaribbean", v).apply(); }
    public boolean regionTexts() { return settings.getBoolean("regionTexts", true); }
    public void setRegionTexts(boolean v) { settings.edit().putBoolean("regionTexts", v).apply(); }
    public boolean regionCalls() { return settings.getBoolean("regionCalls", true); }
    public void setRegionCalls(boolean v) { settings.edit().putBoolean("regionCalls", v).apply(); }
    /** 3-digit area codes, stored comma-delimited. */
    public List<String> regionCodes() {
        List<String> out = new ArrayList<>();
        for (String s : settings.getString("regionCodes", "").split(",")) {
            s = s.trim();
            if (s.matches("\\d{3}")) out.add(s);
        }
        return out;
    }
    public void setRegionCodes(List<String> v) {
        settings.edit().putString("regionCodes", String.join(",", v)).apply();
    }

    // ---- timed pause ----
    public long pauseUntil() { return settings.getLong("pauseUntil", 0L); }
    public void setPauseUntil(long epochMs) { settings.edit().putLong("pauseUntil", epochMs).apply(); }
    /** True while a timed pause is in effect. */
    public boolean paused() { return System.currentTimeMillis() < pauseUntil(); }
    public long letRingUntil() { return settings.getLong("letRingUntil", 0L); }
    public void setLetRingUntil(long epochMs) { settings.edit().putLong("letRingUntil", epochMs).apply(); }
    public boolean letRing() { return System.currentTimeMillis() < letRingUntil(); }

    public boolean healthOn() { return settings.getBoolean("healthOn", true); }
    public void setHealthOn(boolean v) { settings.edit().putBoolean("healthOn", v).apply(); }

    // ---- stranger watch ----
    public boolean strangerOn() { return settings.getBoolean("strangerOn", false); }
    public void setStrangerOn(boolean v) { settings.edit().putBoolean("strangerOn", v).apply(); }
    public boolean strangerBlock() { return settings.getBoolean("strangerBlock", false); }
    public void setStrangerBlock(boolean v) { settings.edit().putBoolean("strangerBlock", v).apply(); }
    public boolean strangerSilent() { return settings.getBoolean("strangerSilent", false); }
    public void setStrangerSilent(boolean v) { settings.edit().putBoolean("strangerSilent", v).apply(); }
    public boolean vmSilent() { return settings.getBoolean("vmSilent", false); }
    public void setVmSilent(boolean v) { settings.edit().putBoolean("vmSilent", v).apply(); }
    public boolean strangerAllowed() { return settings.getBoolean("strangerAllowed", true); }
    public void setStrangerAllowed(boolean v) { settings.edit().putBoolean("strangerAllowed", v).apply(); }
    public boolean strangerRecent() { return settings.getBoolean("strangerRecent", true); }
    public void setStrangerRecent(boolean v) { settings.edit().putBoolean("strangerRecent", v).apply(); }
    public int strangerRecentDays() { return settings.getInt("strangerRecentDays", 7); }
    public void setStrangerRecentDays(int v) { settings.edit().putInt("strangerRecentDays", Math.max(1, Math.min(365, v))).apply(); }
    public boolean strangerRepeat() { return settings.getBoolean("strangerRepeat", false); }
    public void setStrangerRepeat(boolean v) { settings.edit().putBoolean("strangerRepeat", v).apply(); }
    public int strangerRepeatMin() { return settings.getInt("strangerRepeatMin", 3); }
    public void setStrangerRepeatMin(int v) { settings.edit().putInt("strangerRepeatMin", Math.max(1, Math.min(60, v))).apply(); }
    // per-number timestamp, keyed by the normalized number
    public long strangerLast(String number) { return settings.getLong("strangerLast_" + ReplyLogic.normalize(number), 0L); }
    public void setStrangerLast(String number, long epochMs) {
        settings.edit().putLong("strangerLast_" + ReplyLogic.normalize(number), epochMs).apply();
    }

    // ---- spoofed-number checks ----
    public boolean spoofOn() { return settings.getBoolean("spoofOn", false); }
    public void setSpoofOn(boolean v) { settings.edit().putBoolean("spoofOn", v).apply(); }
    public boolean spoofFailed() { return settings.getBoolean("spoofFailed", true); }
    public void setSpoofFailed(boolean v) { settings.edit().putBoolean("spoofFailed", v).apply(); }
    public boolean spoofUnverified() { return settings.getBoolean("spoofUnverified", false); }
    public void setSpoofUnverified(boolean v) { settings.edit().putBoolean("spoofUnverified", v).apply(); }
    public boolean spoofNeighbor() { return settings.getBoolean("spoofNeighbor", false); }
    public void setSpoofNeighbor(boolean v) { settings.edit().putBoolean("spoofNeighbor", v).apply(); }
    public String myNumber() { return settings.getString("myNumber", ""); }
    public void setMyNumber(String v) { settings.edit().putString("myNumber", v == null ? "" : v.trim()).apply(); }

    // ---- suspicious-message checks ----
    public boolean susOn() { return settings.getBoolean("susOn", false); }
    public void setSusOn(boolean v) { settings.edit().putBoolean("susOn", v).apply(); }
    public boolean susEmail() { return settings.getBoolean("susEmail", true); }
    public void setSusEmail(boolean v) { settings.edit().putBoolean("susEmail", v).apply(); }
    public boolean susNeighbor() { return settings.getBoolean("susNeighbor", false); }
    public void setSusNeighbor(boolean v) { settings.edit().putBoolean("susNeighbor", v).apply(); }
    public boolean susLinks() { return settings.getBoolean("susLinks", false); }
    public void setSusLinks(boolean v) { settings.edit().putBoolean("susLinks", v).apply(); }
    public boolean susMarketing() { return settings.getBoolean("susMarketing", false); }
    public void setSusMarketing(boolean v) { settings.edit().putBoolean("susMarketing", v).apply(); }
    public boolean alertCautious() { return settings.getBoolean("alertCautious", false); }
    public void setAlertCautious(boolean v) { settings.edit().putBoolean("alertCautious", v).apply(); }

    // ---- allow list (one entry per line) ----
    public List<String> allowList() {
        List<String> out = new ArrayList<>();
        for (String s : settings.getString("allowList", "").split("\n")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }
    public void setAllowList(List<String> v) {
        settings.edit().putString("allowList", String.join("\n", v)).apply();
    }
    public boolean isAllowed(String entry) {
        String key = History.keyFor(entry);
        if (key.isEmpty()) return false;
        for (String e : allowList()) if (History.keyFor(e).equals(key)) return true;
        return false;
    }
    // Returns true when the entry was added (not blank and not already there).
    public boolean addAllowed(String entry) {
        if (entry != null && !entry.trim().isEmpty() && !isAllowed(entry)) {
            List<String> all = allowList();
            all.add(entry.trim());
            setAllowList(all);
            return true;
        }
        return false;
    }
    public void removeAllowed(String entry) {
        String key = History.keyFor(entry);
        List<String> all = allowList();
        all.removeIf(e -> History.keyFor(e).equals(key));
        setAllowList(all);
    }

    public boolean diagOn() { return settings.getBoolean("diagOn", false); }
    public void setDiagOn(boolean v) { settings.edit().putBoolean("diagOn", v).apply(); }

    public boolean voicemailOn() { return settings.getBoolean("voicemailOn", true); }
    public void setVoicemailOn(boolean v) { settings.edit().putBoolean("voicemailOn", v).apply(); }
    public boolean blockCallsOn() { return settings.getBoolean("blockCallsOn", true); }
    public void setBlockCallsOn(boolean v) { settings.edit().putBoolean("blockCallsOn", v).apply(); }
    public boolean scheduledOn() { return settings.getBoolean("scheduledOn", true); }
    public void setScheduledOn(boolean v) { settings.edit().putBoolean("scheduledOn", v).apply(); }

    // Lists are stored one "name|number" entry per line.
    private List<String[]> list(String key) {
        List<String[]> out = new ArrayList<>();
        for (String line : settings.getString(key, "").split("\n")) {
            if (line.trim().isEmpty()) continue;
            String[] parts = line.split("\\|", 2);
            if (parts.length == 2) out.add(parts);
        }
        return out;
    }
    private void setList(String key, List<String[]> entries) {
        StringBuilder sb = new StringBuilder();
        for (String[] e : entries) {
            sb.append(e[0].replace("|", " ").replace("\n", " ")).append('|').append(e[1]).append('\n');
        }
        settings.edit().putString(key, sb.toString()).apply();
    }

    // ---- cooldowns ----
    public int cooldownMinutes() { return settings.getInt("cooldown", 30); }
    // Without its own saved value, the wait follows the cooldown; never under 30 s.
    public int callTextWaitSec() {
        return Math.max(30, settings.contains("callTextWaitSec")
                ? settings.getInt("callTextWaitSec", 1800) : cooldownMinutes() * 60);
    }
    public void setCallTextWaitSec(int v) { settings.edit().putInt("callTextWaitSec", Math.max(30, v)).apply(); }
    public boolean callTextWaitInMinutes() { return settings.getBoolean("callTextWaitMin", callTextWaitSec() % 60 == 0); }
    public void setCallTextWaitInMinutes(boolean v) { settings.edit().putBoolean("callTextWaitMin", v).apply(); }
    public void setCooldownMinutes(int v) { settings.edit().putInt("cooldown", Math.max(0, v)).apply(); }
    public long lastReplyTo(String key) { return cooldowns.getLong(key, 0L); }
    public void markReplied(String key, long epochMs) { cooldowns.edit().putLong(key, epochMs).apply(); }

    // ---- activity log ----
    // Each line in the file is "<epoch ms>\u0001<text>", oldest first.
    private File logFile() { return new File(ctx.getFilesDir(), "activity.log"); }

    // Moves the older log kept in the "log" preference into the log file.
    private void migrateLog() {
        if (settings.getString("log", "").isEmpty()) return;
        synchronized (LOG_LOCK) {
            String old = settings.getString("log", "");
            if (old.isEmpty()) return;
            settings.edit().remove("log").commit();
            String[] lines = old.split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i];
                if (line.indexOf('\u0001') < 0) line = guessTime(line) + "\u0001" + line;
                sb.append(line).append('\n');
            }
            String existing = readLogFile();
            writeLogFile(sb + existing, false);
        }
    }

    private String readLogFile() {
        File f = logFile();
        if (!f.exists()) return "";
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void writeLogFile(String text, boolean append) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile(), append), StandardCharsets.UTF_8)) {
            w.write(text);
        } catch (Exception ignored) {}
    }

    // The whole log as text, newest line first.
    public String log() {
        StringBuilder sb = new StringBuilder();
        for (String[] e : logEntries()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(e[1]);
        }
        return sb.toString();
    }

    SharedPreferences raw() { return settings; }

    public void addLog(String line) {
        EventLog.add(ctx, line);
        migrateLog();
        String stamp = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date());
        String entry = System.currentTimeMillis() + "\u0001" + stamp + "  \u2014  " + line.replace('\n', ' ');
        synchronized (LOG_LOCK) {
            writeLogFile(entry + "\n", true);
        }
    }

    // [epoch ms, text] pairs, newest first.
    public List<String[]> logEntries() {
        migrateLog();
        List<String[]> out = new ArrayList<>();
        String text;
        synchronized (LOG_LOCK) {
            text = readLogFile();
        }
        if (text.isEmpty()) return out;
        String[] lines = text.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            if (line.isEmpty()) continue;
            int cut = line.indexOf('\u0001');
            if (cut > 0) {
                out.add(new String[]{ line.substring(0, cut), line.substring(cut + 1) });
            } else {
                out.add(new String[]{ String.valueOf(guessTime(line)), line });
            }
        }
        return out;
    }

    // Reads the time back from a line's "MMM d, h:mm a" prefix. The year is
    // taken as this year, or last year if that would be more than a day ahead.
    private static long guessTime(String line) {
        try {
            int cut = line.indexOf("  \u2014  ");
            if (cut > 0) line = line.substring(0, cut);
            Calendar now = Calendar.getInstance();
            Date d = new SimpleDateFormat("MMM d, h:mm a yyyy", Locale.getDefault())
                    .parse(line + " " + now.get(Calendar.YEAR));
            if (d.getTime() > System.currentTimeMillis() + 86400000L) {
                d = new SimpleDateFormat("MMM d, h:mm a yyyy", Locale.getDefault())
                        .parse(line + " " + (now.get(Calendar.YEAR) - 1));
            }
            return d.getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    public int countLogOlderThan(int days) {
        if (days <= 0) return 0;
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        int count = 0;
        for (String[] e : logEntries()) {
            try {
                if (Long.parseLong(e[0]) < cutoff) count++;
            } catch (Exception ignored) {}
        }
        return count;
    }

    // Drops log lines older than the "logAutoDays" setting, at most once a day.
    public static void pruneLogIfDue(Context context) {
        Prefs prefs = new Prefs(context);
        int days = prefs.settings.getInt("logAutoDays", 0);
        if (days <= 0) return;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(prefs.settings.getString("logPrunedDay", ""))) return;
        prefs.settings.edit().putString("logPrunedDay", today).apply();
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        prefs.migrateLog();
        int removed;
        synchronized (LOG_LOCK) {
            StringBuilder kept = new StringBuilder();
            String text = prefs.readLogFile();
            String[] lines = text.isEmpty() ? new String[0] : text.split("\n");
            removed = 0;
            for (String line : lines) {
                if (line.isEmpty()) continue;
                int cut = line.indexOf('\u0001');
                long time;
                try {
                    time = cut > 0 ? Long.parseLong(line.substring(0, cut)) : guessTime(line);
                } catch (Exception e) {
                    time = System.currentTimeMillis();
                }
                if (time < cutoff) removed++;
                else kept.append(line).append('\n');
            }
            if (removed == 0) return;
            prefs.writeLogFile(kept.toString(), false);
        }
        EventLog.add(context, "\uD83E\uDDF9 Auto-deleted " + removed + " Recent activity line"
                + (removed == 1 ? "" : "s") + " older than " + EventLog.autoLabel(days)
                + " (the Event log still has them)");
    }

    public void clearLog() {
        settings.edit().remove("log").apply();
        synchronized (LOG_LOCK) {
            writeLogFile("", false);
        }
        EventLog.add(ctx, "\uD83E\uDDF9 Recent activity cleared (the Event log still has everything)");
    }
}
