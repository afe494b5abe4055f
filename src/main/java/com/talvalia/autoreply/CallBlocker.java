/*
 * Screens calls for the app, deciding for each whether it rings, rings silently, goes to voicemail
 * or is blocked. onScreenCall works out up to four verdicts in a fixed order: a per-contact rule,
 * a region match, a spoof check and a stranger check. Each later check runs only while all earlier
 * ones are still null, so at most one verdict is ever set. That one verdict picks the CallResponse
 * and its Prefs log, Stats and History entries. isPrivateNumber and recentlyContacted feed the
 * stranger check, and isActive reports whether the screening role is held.
 */
package com.talvalia.autoreply;

import android.app.role.RoleManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.CallScreeningService;

public class CallBlocker extends CallScreeningService {

    /** True if Autoreply holds the call-screening role. */
    public static boolean isActive(Context ctx) {
        // RoleManager and ROLE_CALL_SCREENING only exist from API 29, so older devices always
        // report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        RoleManager rm = ctx.getSystemService(RoleManager.class);
        return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    /** Does this number match one of the user's private contacts? */
    static boolean isPrivateNumber(Prefs p, String number) {
        // Both sides are normalized before comparing, and a number that normalizes to empty never
        // matches.
        String n = ReplyLogic.normalize(number);
        if (n.isEmpty()) return false;
        for (String[] c : p.privateContacts()) {
            // Each private contact is a String array whose index 1 holds the number; entries with
            // fewer than two elements are skipped.
            if (c.length > 1 && n.equals(ReplyLogic.normalize(c[1]))) return true;
        }
        return false;
    }

    /** Did we text or call this number within the last [days] days? Checks our own
     *  log first, then the phone's call log (outgoing calls) when we can read it. */
    static boolean recentlyContacted(Context ctx, String number, int days) {
        String n = ReplyLogic.normalize(number);
        if (n.isEmpty()) return false;
        // The 86400000L literal makes the multiplication long, so large day counts cannot overflow
        // int; for example days = 7 gives a cutoff 604,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        // Anything we sent a text to.
        for (History.Entry e : History.load(ctx)) {
            // Only History entries whose action starts with "Sent" or "Texted" count, and entries
            // with a null action are skipped.
            if (e.time >= cutoff && e.action != null
                    && (e.action.startsWith("Sent") || e.action.startsWith("Texted"))
                    && n.equals(ReplyLogic.normalize(e.number))) return true;
        }
        // Anything we called (if we can read the call log).
        if (CallTextBack.canReadCallLog(ctx)) {
            // Selects outgoing calls newer than the cutoff and reads only the NUMBER column, hence
            // getString(0); any query failure is swallowed and the method falls through to false.
            try (Cursor c = ctx.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER},
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE
                            + " AND " + CallLog.Calls.DATE + ">?",
                    new String[]{String.valueOf(cutoff)}, null)) {
                while (c != null && c.moveToNext()) {
                    if (n.equals(ReplyLogic.normalize(c.getString(0)))) return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    @Override
    public void onScreenCall(Call.Details details) {
        // A builder with no flags set builds a response that lets the call ring, which every path
        // below relies on as its default.
        CallResponse.Builder rb = new CallResponse.Builder();
        try {
            // Before API 29 the direction is unknown, so every call is treated as incoming.
            boolean incoming = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || details.getCallDirection() == Call.Details.DIRECTION_INCOMING;

            Uri handle = details.getHandle();
            // For a tel: handle this is the dialled number; a null handle leaves number null, and
            // every check below requires a non-null number, so such calls ring.
            String number = (handle == null) ? null : handle.getSchemeSpecificPart();

            Prefs p = new Prefs(this);

            // Record every unknown-number call.
            if (incoming && number != null && !ContactFlags.inContacts(this, number)) {
                // Stranger calls are noted before the pause check, so they are recorded even while
                // paused.
                Shield.noteStrangerCall(this, number, System.currentTimeMillis());
            }

            // While paused, calls ring normally.
            if (incoming && number != null && p.paused()) {
                EventLog.add(this, "📞 Incoming call from " + number + " — rang normally (⏸ paused)");
                // The early return matters: respondToCall is also called once at the end, and the
                // paused path must not respond twice.
                respondToCall(details, rb.build());
                return;
            }

            // Per-contact call rules take priority.
            String rule = null;
            if (incoming && number != null && License.allowed(this)) {
                // A null rule means no per-contact rule; "block" blocks, and any other value is
                // handled as a voicemail rule.
                rule = p.callMode(number);
            }

            // "Let new numbers ring" skips the region, spoof and stranger checks; numbers on
            // the Allow list skip the region and spoof checks.
            final boolean strangerRing = p.letRing();
            boolean allowedExempt = (number != null && p.isAllowed(number));

            // Region filter: block calls from unknown numbers that match the region rules.
            String regionReason = null;
            if (rule == null && incoming && number != null && License.allowed(this)
                    && !strangerRing && p.regionOn() && p.regionCalls()
                    && !allowedExempt && !ContactFlags.inContacts(this, number)) {
                // regionMatch returns a reason string on a match and null otherwise.
                regionReason = ReplyLogic.regionMatch(p, number);   // null = no match
            }

            // Spoofed caller ID: a failed carrier verification is blocked outright; an
            // unverified or look-alike number goes to voicemail.
            String spoofReason = null;
            boolean spoofBlock = false;
            if (rule == null && regionReason == null && incoming && number != null && License.allowed(this)
                    && !strangerRing && p.spoofOn() && !allowedExempt
                    && !ContactFlags.inContacts(this, number)) {
                // Below API 30 verify stays -1, which equals neither status, so only the
                // look-alike test can fire there.
                int verify = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) verify = details.getCallerNumberVerificationStatus();
                // Only a failed verification sets spoofBlock; the other two reasons end in
                // voicemail instead.
                if (p.spoofFailed() && verify == android.telecom.Connection.VERIFICATION_STATUS_FAILED) {
                    spoofReason = "failed caller-ID check";
                    spoofBlock = true;
                } else if (p.spoofUnverified()
                        && verify == android.telecom.Connection.VERIFICATION_STATUS_NOT_VERIFIED) {
                    spoofReason = "caller ID not verified";
                } else if (p.spoofNeighbor()
                        && ReplyLogic.lookAlike(p.myNumber(), number)) {
                    spoofReason = "look-alike number";
                }
            }

            // Screen calls from numbers not in your contacts, per the Stranger-calls modes.
            String strangerReason = null;
            if (rule == null && regionReason == null && spoofReason == null && incoming && number != null && License.allowed(this)
                    && !strangerRing && p.strangerOn()
                    && !ContactFlags.inContacts(this, number)
                    && !isPrivateNumber(p, number)) {       // never touch a private contact
                long now = System.currentTimeMillis();
                // Escape hatches first: let the call ring so the user can see who's calling.
                if (p.strangerAllowed() && allowedExempt) {
                    EventLog.add(this, "👤 Let " + number + " ring (Always allowed)");
                } else if (p.strangerRecent()
                        && recentlyContacted(this, number, p.strangerRecentDays())) {
                    EventLog.add(this, "👤 Let " + number + " ring (you called or texted them in the last "
                            + p.strangerRecentDays() + " days)");
                } else if (p.strangerRepeat()
                        && now - p.strangerLast(number) < p.strangerRepeatMin() * 60000L) {
                    // Example with a 5-minute window (300,000 ms): the first call stores its time
                    // at the else branch below and is screened. A second call 2 minutes later
                    // rings and resets the stored time to 0. A third call is then screened again.
                    p.setStrangerLast(number, 0);            // let it ring, and reset the clock
                    EventLog.add(this, "👤 Let " + number + " ring (called again within "
                            + p.strangerRepeatMin() + " min)");
                } else {
                    p.setStrangerLast(number, now);
                    // An empty string is a non-null verdict with no reason text; it drives the
                    // branches below.
                    strangerReason = "";                     // empty => not in contacts
                }
            }

            // Silence mode without blocking: the call rings silently, then goes to voicemail.
            if (strangerReason != null && p.strangerSilent() && !p.strangerBlock()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Silent ringing needs API 29. On older devices the same settings fall to the next
                // branch and the call is rejected to voicemail.
                rb.setSilenceCall(true);
                p.addLog("👤 Silenced a call from " + number + " (not in contacts) — rings silently, then voicemail");
                Stats.bump(this, "voicemail");
                History.record(this, number, "Call rang silently (👤 not in contacts)", "");
            } else if (strangerReason != null) {
                // Rejection sends the call away. Block mode also keeps it out of the call log and
                // notifications.
                rb.setDisallowCall(true).setRejectCall(true);
                if (p.strangerBlock()) {
                    rb.setSkipCallLog(true).setSkipNotification(true);
                    p.addLog("👤 Blocked a call from " + number + " (not in contacts)");
                    Stats.bump(this, "callsBlocked");
                    History.record(this, number, "Call blocked (👤 not in contacts)", "");
                } else {
                    p.addLog("👤 Sent a call to voicemail from " + number + " (not in contacts)");
                    Stats.bump(this, "voicemail");
                    History.record(this, number, "Call sent to voicemail (👤 not in contacts)", "");
                }
            } else if (spoofReason != null) {
                // Looks spoofed → reject it before it rings.
                rb.setDisallowCall(true).setRejectCall(true);
                // A spoofed call is fully blocked only after a failed carrier verification;
                // unverified or look-alike numbers are rejected but still logged.
                if (spoofBlock) {
                    rb.setSkipCallLog(true).setSkipNotification(true);
                    p.addLog("🎭 Blocked a call from " + number + " (" + spoofReason + ")");
                    Stats.bump(this, "callsBlocked");
                    History.record(this, number, "Call blocked (" + spoofReason + ")", "");
                } else {
                    p.addLog("🎭 Sent a call to voicemail from " + number + " (" + spoofReason + ")");
                    Stats.bump(this, "voicemail");
                    History.record(this, number, "Call sent to voicemail (" + spoofReason + ")", "");
                }
            } else if (regionReason != null) {
                // Region match → drop it before it ever rings.
                rb.setDisallowCall(true).setRejectCall(true)
                  .setSkipCallLog(true).setSkipNotification(true);
                // Region matches are always fully blocked, with no voicemail option.
                p.addLog("🌎 Blocked a call from " + number + " (" + regionReason + ")");
                Stats.bump(this, "callsBlocked");
                History.record(this, number, "Call blocked (" + regionReason + ")", "");
            } else if (rule != null && !"block".equals(rule) && p.vmSilent()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // "Silence voicemail": let it ring silently, then voicemail.
                rb.setSilenceCall(true);
                // This path applies to any non-block rule and never calls
                // CallTextBack.onVoicemailCall; only the rejection path below does.
                p.addLog("🔕 Let " + number + " ring silently, then voicemail (voicemail list)");
                Stats.bump(this, "voicemail");
                History.record(this, number, "Call rang silently (voicemail list)", "");
            } else if (rule != null) {
                // Reached for "block" rules, and for voicemail rules when vmSilent is off or the
                // API is below 29.
                rb.setDisallowCall(true).setRejectCall(true);
                if ("block".equals(rule)) {
                    rb.setSkipCallLog(true).setSkipNotification(true);
                    p.addLog("📵 Blocked a call from " + number);
                    Stats.bump(this, "callsBlocked");
                    History.record(this, number, "Call blocked", "");
                } else {
                    p.addLog("📞 Sent a call to voicemail from " + number);
                    Stats.bump(this, "voicemail");
                    // Text-back is triggered only when a voicemail-rule call is rejected, not for
                    // stranger, spoof or region voicemail.
                    CallTextBack.onVoicemailCall(this, number);
                    History.record(this, number, "Call sent to voicemail", "");
                }
            }
            // Nothing applied but it did ring normally → say so in the activity log.
            if (incoming && number != null && rule == null && regionReason == null && spoofReason == null
                    && strangerReason == null) {
                // Calls let through by a stranger escape hatch also reach this, since their
                // verdict stays null, so they get two activity entries.
                EventLog.add(this, "📞 Incoming call from " + number + " — rang normally"
                        + (strangerRing && !ContactFlags.inContacts(this, number)
                            ? " (📞 letting new numbers ring)" : ""));
            }
        } catch (Exception e) {
            // Never crash the call pipeline — fall back to letting the call through.
            rb = new CallResponse.Builder();
            // The builder is replaced, so flags set before the exception are dropped and the call
            // rings normally.
            EventLog.add(this, "📞 Call screening error (call rang normally): " + e.getMessage());
        }
        // The single response for every path except the paused early return.
        respondToCall(details, rb.build());
    }
}
