/*
 * Sends an SMS back to callers after two kinds of call event: a call sent to voicemail, and a
 * missed call recognized from the phone app's notification text. onVoicemailCall and the voicemail
 * branch of onPhoneNotification both go through maybeSend, which checks settings, the
 * chosen-people list and a per-number cooldown before sendAfterVoicemail sends. The missed-call
 * branch finds callers in the call log or the notification text, then textMissedCaller applies the
 * mode, driving, contact, busy and vacation rules before sendMissedText sends. Both paths share
 * the "calltext|" cooldown key, set it before any optional delay, and reset it to zero when a send
 * fails so a retry can go through.
 */
package com.talvalia.autoreply;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

/**
 * Text people back after a call: callers sent to voicemail, and missed calls
 * spotted through the phone app's "missed call" notification.
 */
public class CallTextBack {

    /**
     * Package names of dialer and telephony apps, left package-private; nothing in this class
     * reads the set.
     */
    static final java.util.Set<String> PHONE_APPS = new java.util.HashSet<>(
            java.util.Arrays.asList(
                    "com.samsung.android.dialer", "com.google.android.dialer",
                    "com.android.dialer", "com.android.server.telecom",
                    "com.android.phone"));

    /**
     * True only when SEND_SMS is granted at runtime; sendSms and maybeSend check it before trying
     * to send.
     */
    public static boolean canSend(Context c) {
        return c.checkSelfPermission(Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** A call was sent to voicemail; text the caller back. */
    public static void onVoicemailCall(Context ctx, String fromNumber) {
        if (!License.allowed(ctx)) return;
        // No name is known here, so the number also serves as the label used in log lines.
        maybeSend(ctx, fromNumber, fromNumber);
    }

    /** Handles "missed call" (text your voicemail callers) AND driving-mode
     *  "you missed this call" (text a caller you missed while driving). Both
     *  react to the phone app's missed-call notification. */
    public static void onPhoneNotification(Context ctx, Notification n) {
        if (!License.allowed(ctx)) return;
        Prefs prefs = new Prefs(ctx);
        // Driving-mode texting counts only when its switch is on and driving is active right now;
        // if it and both other switches are off, the notification is ignored.
        boolean drive = prefs.driveMissed() && prefs.driveActive();
        if (!prefs.callTextOn() && !prefs.missedOn() && !drive) return;
        if (n.extras == null) return;

        // Title, text, big text and sub text are gathered in that order, skipping absent ones; the
        // order matters because the first entry labels the caller and the whole list forms the
        // log's dedupe key.
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (String k : new String[]{Notification.EXTRA_TITLE, Notification.EXTRA_TEXT,
                Notification.EXTRA_BIG_TEXT, Notification.EXTRA_SUB_TEXT}) {
            CharSequence cs = n.extras.getCharSequence(k);
            if (cs != null) texts.add(cs.toString());
        }

        boolean missed = false;
        // Case-insensitive substring test, so a field such as "Missed call" qualifies; without a
        // match nothing is logged or sent.
        for (String t : texts) if (t.toLowerCase().contains("missed")) missed = true;
        if (!missed) return;

        String who = texts.isEmpty() ? "unknown caller" : texts.get(0);
        // Log this ONCE (dedup by the notification text) so re-fired
        // notifications for the same missed call don't flood the log.
        EventLog.addOnce(ctx, "missed:" + texts,
                "\uD83D\uDCF5 Missed call \u2014 " + who);

        // The pause check comes after logging, so a paused app still records the missed call but
        // texts nobody.
        if (prefs.paused()) return;

        // MISSED-CALL WORKFLOW (also used by driving mode).
        if (prefs.missedOn() || drive) onMissedCall(ctx, prefs, texts);

        // VOICEMAIL WORKFLOW — texts only contacts on the voicemail list.
        if (!prefs.callTextOn()) return;
        // Each entry is [name, number]. A notification text matches when it contains the
        // lowercased name, or when its digits contain the normalized number of at least 7
        // characters: "Call from 555-123-4567" strips to "5551234567", which matches if the entry
        // normalizes to that.
        for (String[] vp : prefs.getList("voicemailContacts")) {
            String vname = vp[0].trim().toLowerCase();
            String vnum = ReplyLogic.normalize(vp[1]);
            for (String t : texts) {
                String tl = t.toLowerCase();
                boolean hit = (!vname.isEmpty() && tl.contains(vname))
                        || (vnum.length() >= 7
                        && t.replaceAll("[^0-9]", "").contains(vnum));
                // The break stops at the first matching text, so each listed contact is texted at
                // most once per notification; vp[1] is the number texted and vp[0] the label
                // logged.
                if (hit) { maybeSend(ctx, vp[1], vp[0]); break; }
            }
        }
    }

    /**
     * Without this permission, callers come only from notification text and calledBackSince always
     * reports false.
     */
    public static boolean canReadCallLog(Context c) {
        return c.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Callers guessed from the notification text: numbers are taken as-is,
     *  names are looked up in contacts to find their number. */
    private static java.util.List<String[]> callersFromNotification(Context ctx,
            java.util.List<String> texts) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        for (String raw : texts) {
            String t = raw.trim();
            // Blank fields and the headline containing "missed" are skipped; every other field is
            // treated as either a number or a contact name.
            if (t.isEmpty() || t.toLowerCase().contains("missed")) continue;
            if (ReplyLogic.looksLikeNumber(t)) {
                // Entries are [number, name]; an empty name makes textMissedCaller show the number
                // instead.
                out.add(new String[]{t, ""});           // a number (may not be a contact)
            } else {
                String num = ContactFlags.numberForName(ctx, t);   // a name
                // Names that resolve to no contact number are dropped.
                if (num != null) out.add(new String[]{num, t});
            }
        }
        return out;
    }

    /** React to a missed call: text the caller in the configured style. */
    private static void onMissedCall(Context ctx, Prefs prefs,
                                     java.util.List<String> texts) {
        // Prefer the call log; fall back to what the notification text says.
        java.util.List<String[]> callers = new java.util.ArrayList<>();
        // The call log is preferred since it holds the real number; notification text is only a
        // fallback when the log gives nothing.
        if (canReadCallLog(ctx)) callers.addAll(recentMissedCalls(ctx));
        if (callers.isEmpty()) callers.addAll(callersFromNotification(ctx, texts));
        if (callers.isEmpty()) {
            prefs.addLog("\uD83D\uDCF5 Missed call, but couldn't tell the number"
                    + (canReadCallLog(ctx) ? "" : " — allow Call logs in the Calls tab"));
            return;
        }
        java.util.Set<String> done = new java.util.HashSet<>();
        for (String[] caller : callers) {
            // Numbers are compared normalized, so a caller found twice in this pass is texted
            // once.
            if (!done.add(ReplyLogic.normalize(caller[0]))) continue;
            textMissedCaller(ctx, prefs, caller[0], caller[1]);
        }
    }

    /** Recent MISSED calls from the call log (number + name). Filtering by type
     *  happens in SQL; we skip anonymous numbers. */
    private static java.util.List<String[]> recentMissedCalls(Context ctx) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Look back 10 minutes, newest first, at most 5 callers.
        long since = System.currentTimeMillis() - 10 * 60_000L;
        String[] proj = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
        // The selection keeps only missed calls dated after since, newest first, with the time
        // bound as a string argument.
        try (Cursor cur = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                proj, CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE
                        + " AND " + CallLog.Calls.DATE + ">?",
                new String[]{String.valueOf(since)}, CallLog.Calls.DATE + " DESC")) {
            // At most five callers are kept; rows with a blank number (private or anonymous) are
            // skipped and don't count toward that limit.
            while (cur != null && cur.moveToNext() && out.size() < 5) {
                String num = cur.getString(0);
                if (num == null || num.trim().isEmpty()) continue;   // private/anonymous
                String name = cur.getString(1);
                out.add(new String[]{num, name == null ? "" : name});
            }
        } catch (Exception ignored) {}
        // Any query failure returns what was gathered so far, possibly nothing, which makes
        // onMissedCall fall back to the notification text.
        return out;
    }

    /** Text one missed caller, honoring the mode, list, and cooldown. */
    private static void textMissedCaller(Context ctx, Prefs prefs, String number,
                                         String cachedName) {
        final String name = (cachedName == null || cachedName.isEmpty())
                ? number : cachedName;
        String normalized = ReplyLogic.normalize(number);
        // Numbers that normalize to fewer than 7 characters are never texted.
        if (normalized.length() < 7) return;

        // Per-number mode wins.
        String mode = prefs.callMode(number);
        if ("block".equals(mode)) return;
        // A "voicemail" mode defers to the voicemail workflow only while that workflow is on;
        // otherwise the missed-call rules below still apply.
        if (prefs.callTextOn() && "voicemail".equals(mode)) return;   // voicemail wins if both on

        boolean contact = ContactFlags.inContacts(ctx, number);
        // Driving takes priority over the stationary rules — its own master
        // switch, its own who-to-text setting, and it bypasses "only if busy".
        boolean drive = prefs.driveMissed() && (contact || prefs.driveUnknown())
                && Driving.confirmActive(ctx, prefs);
        if (!drive && !prefs.missedOn()) return;
        // Only "contacts" and "unknown" restrict who is texted; any other value lets everyone
        // through. Driving skips these filters.
        String who = prefs.missedWho();
        if (!drive && "contacts".equals(who) && !contact) return;            // contacts only
        if (!drive && "unknown".equals(who) && contact) return;              // not your contacts
        // "Only if I'm busy": skip when you're not busy right now.
        if (!drive && prefs.missedOnlyBusy() && !ReplyLogic.isBusy(ctx, prefs)) {
            prefs.addLog("\uD83D\uDCF5 Missed call from " + name
                    + " — no text (you're not busy right now)");
            return;
        }

        String dedupeKey = "calltext|" + normalized;
        long nowMs = System.currentTimeMillis();
        long waitMs = prefs.callTextWaitSec() * 1000L;
        // Skip if we texted this number too recently (same key as voicemail texting).
        long last = prefs.lastReplyTo(dedupeKey);
        // With a 300 s wait, waitMs is 300000; a number last texted 120000 ms ago gives 120000 <
        // 300000, so nothing is sent.
        if (nowMs - last < waitMs) return;

        // Vacation wins over missed-call; driving overrides both.
        boolean vac = !drive && prefs.vacationActive()
                && (contact || prefs.vacationUnknown());
        // Pick (and rotate) the message now, before any wait.
        Rotate.Pick pick = Rotate.pick(ctx,
                drive ? "drive" : vac ? "vacation" : "missed",
                drive ? prefs.driveMessage() : vac ? prefs.vacationMessage() : prefs.missedMessage(),
                number);
        final String text = pick.text;
        // Marked before the delay so a re-fired notification during the wait hits the cooldown
        // instead of sending twice.
        prefs.markReplied(dedupeKey, nowMs);

        // Optional extra wait before sending.
        int delay = Rotate.delaySec(ctx, "missed");
        if (delay > 0) {
            prefs.addLog("\u23F1 Waiting " + Rotate.waitText(delay)
                    + " before texting " + name + " after their missed call");
            // The send runs later on the main thread; nowMs, when the call was handled, marks the
            // start of the call-back window.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // If we called them back during the wait, don't text them.
                if (calledBackSince(ctx, number, nowMs)) {
                    prefs.addLog("Skipped texting " + name
                            + " (you called them back during the wait)");
                    return;
                }
                sendMissedText(ctx, prefs, number, name, text, pick, drive, contact, dedupeKey);
            }, delay * 1000L);
            return;
        }
        sendMissedText(ctx, prefs, number, name, text, pick, drive, contact, dedupeKey);
    }

    /** Actually send one missed-call text (or revert memory if it fails). */
    private static void sendMissedText(Context ctx, Prefs prefs, String number,
            String name, String text, Rotate.Pick pick,
            boolean drive, boolean contact, String dedupeKey) {
        // sendSms returns null when the message was handed to SmsManager, otherwise the error
        // text.
        String err = sendSms(ctx, number, text);
        if (err == null) {
            prefs.addLog((drive ? "\uD83D\uDE97\uD83D\uDCF5 Texted " : "\uD83D\uDCF5\uD83D\uDCAC Texted ")
                    + name + " after a missed call" + pick.tag());
            Stats.bump(ctx, "callTexts");
            // Only non-contacts are recorded in History.
            if (!contact) History.record(ctx, number, "Texted after missed call", "");
        } else {
            // Zeroing the stamp makes now minus last exceed any wait, so the next notification can
            // retry.
            prefs.markReplied(dedupeKey, 0L);   // send failed — allow a retry
            prefs.addLog("Couldn't text " + name + " after a missed call: " + err);
        }
    }

    /**
     * Did we place a call to this number after sinceMs? If so, you called
     * them back during the wait — no need to also text them.
     */
    static boolean calledBackSince(Context ctx, String number, long sinceMs) {
        if (!canReadCallLog(ctx)) return false;
        String target = ReplyLogic.normalize(number);
        String[] proj = {CallLog.Calls.NUMBER};
        // Looks for outgoing calls after sinceMs and compares each row's normalized number, since
        // stored formats may differ from the caller's.
        try (Cursor cur = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                proj,
                CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE
                        + " AND " + CallLog.Calls.DATE + ">?",
                new String[]{String.valueOf(sinceMs)}, null)) {
            while (cur != null && cur.moveToNext()) {
                if (target.equals(ReplyLogic.normalize(cur.getString(0)))) return true;
            }
        } catch (Exception ignored) {}
        // A failed query counts as not called back, so the pending text still goes out.
        return false;
    }

    /** Send a text. Returns null on success, or an error message to show. */
    public static String sendSms(Context ctx, String number, String text) {
        if (!canSend(ctx)) return "SMS permission is off";
        try {
            // From API level 31 the manager comes from getSystemService; older releases use
            // getDefault.
            android.telephony.SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ctx.getSystemService(android.telephony.SmsManager.class)
                    : android.telephony.SmsManager.getDefault();
            // divideMessage splits text that is too long for one SMS; more than one part takes the
            // multipart send. No sent or delivery intents are passed, so success only means handed
            // over.
            java.util.ArrayList<String> parts = sm.divideMessage(text);
            if (parts.size() > 1) {
                sm.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                sm.sendTextMessage(number, null, text, null, null);
            }
            return null;
        } catch (Exception e) {
            // Exceptions without a message still yield a non-null string, keeping null reserved
            // for success.
            return e.getMessage() == null ? "send failed" : e.getMessage();
        }
    }

    /**
     * Voicemail-path sender: needs the feature on, a non-blank message, a number of 7 or more
     * normalized characters, the chosen-people list when enabled, an expired cooldown and SMS
     * permission, in that order.
     */
    private static void maybeSend(Context ctx, String number, String detail) {
        Prefs prefs = new Prefs(ctx);
        if (!prefs.callTextOn()) return;
        String text = prefs.callTextMessage();
        if (text.trim().isEmpty()) return;

        String normalized = ReplyLogic.normalize(number);
        if (normalized.length() < 7) return;   // unknown / short numbers — skip

        // If the chosen-people mode is on, only those in the list get texted.
        if (prefs.callTextOnlyChosen()) {
            boolean chosen = false;
            // List entries are [name, number]; only the normalized number is compared.
            for (String[] p : prefs.getList("callTextPeople")) {
                if (ReplyLogic.normalize(p[1]).equals(normalized)) { chosen = true; break; }
            }
            if (!chosen) return;
        }

        String dedupeKey = "calltext|" + normalized;
        long now = System.currentTimeMillis();
        long waitMs = prefs.callTextWaitSec() * 1000L;

        // Skip if we texted this number too recently.
        long last = prefs.lastReplyTo(dedupeKey);
        if (now - last < waitMs) return;

        // Checked before marking the cooldown, so a missing permission leaves the number free to
        // be texted once it is granted.
        if (!canSend(ctx)) {
            prefs.addLog("Couldn't text " + detail
                    + " after their call (SMS permission is off — Calls tab)");
            return;
        }

        // Pick the message now, before any wait.
        Rotate.Pick pick = Rotate.pick(ctx, "callText", text, number);
        // Mark now so repeats of the same notification don't double-send.
        prefs.markReplied(dedupeKey, now);

        // Optional extra wait before sending.
        int callDelay = Rotate.delaySec(ctx, "callText");
        if (callDelay > 0) {
            prefs.addLog("\u23F1 Waiting " + Rotate.waitText(callDelay)
                    + " before texting " + detail + " after their call");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The window starts at now, when the call was handled, not when the delay ends.
                if (calledBackSince(ctx, number, now)) {
                    prefs.addLog("Skipped texting " + detail
                            + " (you called them back during the wait)");
                    return;
                }
                sendAfterVoicemail(ctx, prefs, number, detail, pick, dedupeKey);
            }, callDelay * 1000L);
            return;
        }
        sendAfterVoicemail(ctx, prefs, number, detail, pick, dedupeKey);
    }

    /** Actually send the post-voicemail text. */
    private static void sendAfterVoicemail(Context ctx, Prefs prefs, String number,
            String detail, Rotate.Pick pick, String dedupeKey) {
        String text = pick.text;
        // Taken at send time, which may be later than maybeSend's stamp when there was a delay.
        long now = System.currentTimeMillis();
        try {
            android.telephony.SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ctx.getSystemService(android.telephony.SmsManager.class)
                    : android.telephony.SmsManager.getDefault();
            java.util.ArrayList<String> parts = sm.divideMessage(text);
            if (parts.size() > 1) {
                sm.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                sm.sendTextMessage(number, null, text, null, null);
            }
            // Re-marking with the send time makes the cooldown run from the actual send.
            prefs.markReplied(dedupeKey, now);
            prefs.addLog("\uD83D\uDCDE\uD83D\uDCAC Texted " + detail + " after sending their call to voicemail" + pick.tag());
            Stats.bump(ctx, "callTexts");
            History.record(ctx, number, "Texted after voicemail", "");
        } catch (Exception e) {
            // Send failed — allow an immediate retry by clearing the memory.
            prefs.markReplied(dedupeKey, 0L);
            // The error is logged after the stamp is cleared, so the next call from this number
            // can retry at once.
            prefs.addLog("Couldn't text " + detail + " after their call: " + e.getMessage());
        }
    }

}
