/*
 * Watches posted notifications from the listed SMS apps and phone apps and decides, for each new
 * text, whether to save it to the private vault, block or hide it through a chain of filters, send
 * a keyword answer or an auto-reply, and clear the notification. onNotificationPosted passes each
 * notification to handle(), which reads the sender from the title and works out from the message
 * bundles whose turn it is. It then runs the filters in a fixed order and stops at the first one
 * that blocks. Replies fill in the notification's own Reply action through RemoteInput, and
 * autoReply can delay a reply, tracking the wait in static maps keyed by notification key that
 * onNotificationRemoved also writes. Per-sender timestamps kept through Prefs.markReplied and
 * lastReplyTo are the dedupe state shared by autoReply, keywordAnswer and the self-reply check,
 * while the connect and disconnect callbacks keep the connected flag, a once-per-connection log
 * line and a screen-event receiver in step.
 */
package com.talvalia.autoreply;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static maps below are shared by every instance and by callers of the static methods, and
 * they last only as long as the process.
 */
public class ReplyService extends NotificationListenerService {

    static volatile boolean connected = false; // is the notification listener live right now?
    /**
     * Null when not registered; keeping the instance lets disconnect unregister the same object
     * and stops a second connect from registering twice.
     */
    private BroadcastReceiver screenReceiver; // fires when the phone is unlocked / screen on

    @Override
    public void onListenerConnected() {
        Shield.watchCalls(getApplicationContext());
        super.onListenerConnected();
        // Log the connection only once until the next disconnect.
        SharedPreferences ui = getSharedPreferences("ui", MODE_PRIVATE);
        // The flag is stored in the "ui" preferences, so it survives a process restart; the log
        // line appears again only after onListenerDisconnected has set it back to false.
        if (!ui.getBoolean("notifConnected", false)) {
            new Prefs(this).addLog("\u2705 Connected to notifications");
            ui.edit().putBoolean("notifConnected", true).apply();
        }
        connected = true;
        // Forward unlock and screen-on events to ArchiveService.
        if (screenReceiver == null) {
            // The receiver forwards only the action string; ArchiveService decides what to do with
            // each event.
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    ArchiveService.onScreenEvent(c, intent.getAction());
                }
            };
            IntentFilter f = new IntentFilter(Intent.ACTION_USER_PRESENT);
            // ACTION_SCREEN_ON is delivered only to receivers registered at runtime, which is why
            // the filter is built in code here.
            f.addAction(Intent.ACTION_SCREEN_ON);
            try {
                // From Android 13 a runtime receiver must state whether it is exported; older
                // releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_EXPORTED: the broadcast originates in the framework.
                    registerReceiver(screenReceiver, f, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(screenReceiver, f);
                }
            } catch (Exception ignored) {
                // On failure the field goes back to null, so the next onListenerConnected tries to
                // register again.
                screenReceiver = null;
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        // The warning is written only when connected changes from true to false, so repeated
        // disconnect callbacks add a single line.
        if (connected) {
            new Prefs(this).addLog("\u26A0\uFE0F Lost connection to notifications"
                    + " — asking Android to reconnect");
        }
        connected = false;
        getSharedPreferences("ui", MODE_PRIVATE).edit()
                .putBoolean("notifConnected", false).apply();
        Health.schedule(this, 120000L);
        // Ask Android to bind the listener again.
        try {
            // requestRebind is a static NotificationListenerService call; any exception is ignored
            // so the receiver cleanup below still runs.
            requestRebind(new ComponentName(this, ReplyService.class));
        } catch (Exception ignored) {
        }
        if (screenReceiver != null) {
            try {
                // Unregistering can throw if the receiver is already gone; the field is cleared
                // either way so the next connect registers a fresh one.
                unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
            screenReceiver = null;
        }
        super.onListenerDisconnected();
    }

    // Messaging apps we accept notifications from.
    static final Set<String> MESSAGING_APPS = new HashSet<>(Arrays.asList(
            "com.google.android.apps.messaging",     // Google Messages (stock)
            "com.samsung.android.messaging",         // Samsung Messages
            "com.android.mms",                       // AOSP / older Samsung / some others
            "com.motorola.messaging",                // Motorola Messages
            "com.oneplus.mms"                       // OnePlus / OxygenOS
    ));

    // The latest Reply action per private sender, so the private list can answer the person.
    private static final Map<String, Notification.Action> PRIVATE_REPLY = new ConcurrentHashMap<>();
    /**
     * Keyed by the exact trimmed notification title. This is true only after handle() has stored a
     * Reply action for that private sender in this process.
     */
    public static boolean canReply(String sender) { return PRIVATE_REPLY.containsKey(sender); }

    /**
     * Reuses the Reply action from the sender's most recent notification. It returns false when
     * none is stored or the send fails, and a failed send removes the entry, so canReply stays
     * false until a new notification arrives.
     */
    public static boolean replyTo(Context ctx, String sender, String text) {
        Notification.Action a = PRIVATE_REPLY.get(sender);
        if (a == null) return false;
        // sendReply turns only PendingIntent.CanceledException into false; other exceptions reach
        // the caller.
        if (sendReply(ctx, a, text)) return true;
        // The stored action no longer works; drop it.
        PRIVATE_REPLY.remove(sender);
        return false;
    }

    // notification key -> when a delayed reply for it started waiting.
    private static final Map<String, Long> waiting = new ConcurrentHashMap<>();
    // notification key -> when the notification was removed during the wait.
    private static final Map<String, Long> handledAt = new ConcurrentHashMap<>();
    // notification key -> newest Reply action seen for it, used when a delayed reply is sent.
    private static final Map<String, Notification.Action> latestReply = new ConcurrentHashMap<>();

    /**
     * Records when a notification that has a delayed reply pending disappears; the delayed task in
     * autoReply reads and removes this entry to decide whether to skip the reply.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
        if (sbn == null) return;
        // Only care about a key we are actually holding a reply for.
        if (waiting.get(sbn.getKey()) == null) return;
        // Removals made by this listener itself don't mean the user handled the text.
        int cancelled = NotificationListenerService.REASON_LISTENER_CANCEL;
        int cancelledAll = NotificationListenerService.REASON_LISTENER_CANCEL_ALL;
        // handle() cancels notifications itself through cancelNotification, and those removals
        // arrive here with a listener-cancel reason. Counting them would make a delayed reply look
        // as if the user had handled the text.
        if (reason == cancelled || reason == cancelledAll) return;
        handledAt.put(sbn.getKey(), System.currentTimeMillis());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Any exception from handle() becomes one log line instead of leaving the framework
        // callback, so later notifications are still processed.
        try {
            handle(sbn);
        } catch (Exception e) {
            new Prefs(this).addLog("Error: " + e.getMessage());
        }
    }

    /**
     * Runs its steps in a fixed order: routing, basic skips, vault, logging, pause, the filters,
     * the automated-text check, the reply, hiding, and private cleanup. Every filter that blocks a
     * text returns early.
     */
    private void handle(StatusBarNotification sbn) {
        // Phone-app notifications go to CallTextBack and never reach the messaging logic below.
        if (CallTextBack.PHONE_APPS.contains(sbn.getPackageName())) {
            CallTextBack.onPhoneNotification(this, sbn.getNotification());
            return;
        }
        if (!MESSAGING_APPS.contains(sbn.getPackageName())) return;
        Notification n = sbn.getNotification();
        // Group summaries and ongoing notifications are skipped, so only the individual
        // conversation notifications are processed.
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return; // Android's umbrella note for a bundled group
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return;
        Bundle extras = n.extras;
        if (extras == null) return;

        CharSequence t = extras.getCharSequence(Notification.EXTRA_TITLE);
        // The title serves as the sender name or number; every later check, key and log line uses
        // this trimmed string.
        String sender = t == null ? "" : t.toString().trim();

        // Group chats are never answered.
        boolean groupChat = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false);
        if (groupChat) {
            // The diag key uses the sender name, so a busy group is logged at most once every 5
            // minutes.
            diag("group:" + sender, "Skipped " + (sender.isEmpty() ? "a chat" : sender)
                    + " (group chat — never answered)");
            return;
        }

        if (sender.isEmpty()) {
            // Keyed by notification key because there is no name to key on.
            diag("notitle:" + sbn.getKey(), "Saw a Messages notification with no sender name — skipped");
            return;
        }

        Prefs prefs = new Prefs(this);
        boolean licensed = License.allowed(this);
        // Private handling needs a licence, the private switch and the sender on the private list.
        // When this is false, the sender goes through the filters and replies like anyone else.
        boolean isPrivate = licensed && prefs.privateOn() && ReplyLogic.onList(prefs.privateContacts(), sender);

        // Private contacts: keep a copy of the new messages in the vault.
        int vaulted = 0;
        if (isPrivate) {
            // extractMessages keeps only messages that carry a sender key. vaulted serves as the
            // count of newly saved messages and stays 0 for senders that aren't private.
            vaulted = Vault.add(this, extractMessages(n, sender, sbn.getPostTime()));
            if (vaulted > 0) {
                prefs.addLog("\uD83D\uDD12 Saved " + vaulted + " private message" + (vaulted == 1 ? "" : "s"));
                // Bumps "private" once per saved message; for example, three new messages give
                // three increments.
                for (int i = 0; i < vaulted; i++) Stats.bump(this, "private");
                if (prefs.privDeleteOn()) Daily.cleanPrivate(this);
            }
        }

        // True when the newest message is from the other person, so there is something to answer.
        boolean theirTurn = !lastMessageIsFromMe(extras);

        // Heads-up that a private chat has new messages, only when the other person went last.
        if (isPrivate && vaulted > 0 && theirTurn) PrivateAlert.post(this, sender, vaulted);

        // The order matters: the email test runs before the number tests, and short codes are told
        // apart before the contacts lookup. For example, a non-number title such as "Mom" becomes
        // "contact or name" with no lookup.
        String numKind = isPrivate                            ? "private contact"
                : ReplyLogic.isEmailSender(sender)            ? "email sender"
                : !ReplyLogic.looksLikeNumber(sender)         ? "contact or name"
                : ReplyLogic.isShortCode(sender)              ? "short code"
                : ReplyLogic.isUnknown(this, sender)          ? "number not in your contacts"
                : "saved contact";

        // Log each new message once, keyed by notification key and post time.
        if (theirTurn) {
            // n.when is part of the key, so a repost with the same timestamp is logged once, while
            // a later message with a new timestamp is logged again.
            String u = "text:" + sbn.getKey() + "|" + n.when;
            EventLog.addOnce(this, u, "\uD83D\uDCE9 Text from "
                    + (isPrivate ? "a private contact" : sender) + " \u00B7 " + numKind);
        }

        // The Shield sees texts before the pause check.
        if (theirTurn) {
            // Runs even while paused and for private senders; latestText may pass null.
            Shield.onText(this, sender, latestText(n));
        }

        // Paused: log it once and do nothing else. Private messages were already saved above.
        if (prefs.paused()) {
            if (theirTurn) {
                EventLog.addOnce(this, "paused:" + sbn.getKey() + "|" + n.when, "\u23F8 Paused \u2014 left "
                        + (isPrivate ? "a private contact's" : sender + "'s") + " text alone"
                        + (isPrivate && vaulted > 0 ? " (still saved in the private inbox)" : ""));
            }
            // While paused, everything after this point is skipped: filters, replies, hiding and
            // the private cleanup.
            return;
        }

        // This diag wording differs from numKind: it has no email category, and it labels short
        // codes as never answered.
        if (prefs.diagOn()) {
            String kind = isPrivate ? "private contact"
                    : !ReplyLogic.looksLikeNumber(sender) ? "contact or name (not a phone number)"
                    : ReplyLogic.isShortCode(sender) ? "short code (never answered)"
                    : ReplyLogic.isUnknown(this, sender) ? "number not in your contacts"
                    : "saved contact";
            // Keyed by notification key and post time, so each message is noted once within the
            // 5-minute diag window.
            diag("seen:" + sbn.getKey() + "|" + n.when, "\uD83D\uDC40 Text from "
                    + (isPrivate ? "a private contact" : sender) + " \u00B7 " + kind
                    + (theirTurn ? "" : " \u00B7 newest message is yours"));
        }

        // Short codes are still recorded in History.
        if (licensed && theirTurn && !isPrivate && ReplyLogic.isShortCode(sender)) {
            // Short codes are only recorded here, not stopped; they still go on to the filters and
            // the reply logic below.
            History.record(this, sender, "Short code", latestText(n));
        }

        // The newest message is ours: no reply. Noted unless we replied within the last minute.
        String seenKey = sbn.getPackageName() + "|" + sender.toLowerCase();
        // seenKey has the same "package|lowercased sender" form that autoReply and keywordAnswer
        // pass to markReplied. A reply sent by this app makes its own text the newest in the
        // updated notification, and this check keeps that from being reported within 60 s of
        // sending.
        if (!theirTurn && !isPrivate && System.currentTimeMillis() - prefs.lastReplyTo(seenKey) > 60000) {
            diag("fromme:" + sender, "Saw " + sender + " but the newest message looks like it's from you — no reply");
        }

        // A sender marked "always allowed" is not blocked by the filters below.
        boolean allowedSender = prefs.isAllowed(sender);
        // All the "allowed" log lines for this message share this key, so only the first of them
        // appears within the diag window.
        String allowTag = "allow:" + sbn.getKey() + "|" + n.when;

        // Spam filters for senders not in Contacts.
        if (licensed && theirTurn && !isPrivate && prefs.spamFiltersOn() && ReplyLogic.isUnknown(this, sender)) {
            // spamMatch gives the matching filter name or null. A match for an always-allowed
            // sender is only logged, and processing moves on to the next filter.
            String filterName = ReplyLogic.spamMatch(prefs.spamFilters(), sender, latestText(n));
            if (filterName != null && allowedSender) {
                diag(allowTag, "\u2705 Allowed text from " + sender + " \u2014 not blocked (always allowed; matched spam filter " + filterName + ")");
            } else if (filterName != null) {
                // handleSpam hides and logs the text; returning here means no later filter, reply
                // or cleanup runs for this notification.
                handleSpam(sbn, n, prefs, sender, filterName);
                return;
            }
        }

        // Region filter for senders not in Contacts.
        if (licensed && theirTurn && !isPrivate && prefs.regionOn() && prefs.regionTexts()
                && ReplyLogic.isUnknown(this, sender)) {
            // Only checked when both the region switch and its texts option are on.
            String hit = ReplyLogic.regionMatch(prefs, sender);
            if (hit != null && allowedSender) {
                diag(allowTag, "\u2705 Allowed text from " + sender + " \u2014 not blocked (always allowed; " + hit + ")");
            } else if (hit != null) {
                handleSpam(sbn, n, prefs, sender, "\uD83C\uDF0E " + hit);
                return;
            }
        }

        // Suspicious senders: email senders (when that switch is on), or unknown senders
        // with a look-alike number, a link or a marketing text.
        if (licensed && theirTurn && !isPrivate && prefs.susOn()) {
            // The value stays "email sender" only when the email option is on and the sender is an
            // email address. Otherwise it is recomputed below for unknown senders and becomes null
            // for known ones.
            String susReason = "email sender";
            if (!prefs.susEmail() || !ReplyLogic.isEmailSender(sender)) {
                boolean isUnknownNum = ReplyLogic.isUnknown(this, sender);
                if (isUnknownNum) {
                    // The checks run in order and the first hit wins. For example, with the email
                    // option off and the look-alike check off, an unknown ten-digit sender whose
                    // text has a link gives "sent a link" when the links option is on.
                    if (prefs.susNeighbor() && ReplyLogic.lookAlike(prefs.myNumber(), sender)) {
                        susReason = "look-alike number";
                    } else if (prefs.susLinks() && !ReplyLogic.isShortCode(sender)
                            && ReplyLogic.hasLink(latestText(n))) {
                        susReason = "sent a link";
                    } else if (prefs.susMarketing() && !ReplyLogic.isShortCode(sender)
                            && ReplyLogic.looksLikeNumber(sender)
                            && ReplyLogic.isMarketing(latestText(n))) {
                        susReason = "marketing text";
                    } else {
                        susReason = null;
                    }
                } else {
                    susReason = null;
                }
            }
            if (susReason != null && allowedSender) {
                diag(allowTag, "\u2705 Allowed text from " + sender + " \u2014 not blocked (always allowed; " + susReason + ")");
            } else if (susReason != null) {
                handleSpam(sbn, n, prefs, sender, "\uD83C\uDFAD " + susReason);
                return;
            }
        }

        // The Shield screens texts from unknown, non-short-code senders: "block:" hides
        // the text, "warn:" warns about a link.
        if (licensed && theirTurn && !isPrivate && Shield.on(this) && ReplyLogic.isUnknown(this, sender)
                && !ReplyLogic.isShortCode(sender)) {
            // Shield.check returns a prefixed reason or null. substring(6) drops "block:" and
            // substring(5) drops "warn:", so "block:foo" becomes "foo".
            String shieldReason = Shield.check(this, sender, latestText(n));
            if (shieldReason != null && shieldReason.startsWith("block:")) {
                if (!allowedSender) {
                    handleSpam(sbn, n, prefs, sender, "\uD83D\uDEE1 " + shieldReason.substring(6));
                    return;
                }
                diag(allowTag, "\u2705 Allowed text from " + sender + " \u2014 not blocked (always allowed; " + shieldReason.substring(6) + ")");
            } else if (shieldReason != null && shieldReason.startsWith("warn:") && !allowedSender) {
                // A warning does not stop processing, so the text can still get a keyword answer
                // or an auto-reply.
                Shield.warnLink(this, sender, shieldReason.substring(5));
            }
        }

        // Leave alone unknown senders whose text looks like a code or an automated alert.
        if (!isPrivate && ReplyLogic.isUnknown(this, sender) && ReplyLogic.looksAutomated(sender, latestText(n), prefs.alertCautious())) {
            // Unlike the filters above, this test is not gated by licence or turn, so it also
            // stops unlicensed replies; only the log and History entries need both.
            if (theirTurn && licensed) { prefs.addLog("Left alone " + sender + " (looks like a code or alert)"); History.record(this, sender, "Left alone (code/alert)", latestText(n)); }
            // Returning here also skips hiding, so these texts stay in Messages.
            return;
        }

        boolean unknownCase = !isPrivate && ReplyLogic.isUnknown(this, sender);

        // Whether any cleanup action for unknown senders is on.
        boolean cleanupOn = prefs.hideUnknown() || prefs.archiveUnknown() || prefs.deleteUnknown() || prefs.spamUnknown();

        // Logged once per message under its own diag key, separate from the filter lines above.
        if (licensed && unknownCase && allowedSender && cleanupOn && theirTurn) {
            diag(allowTag + "|then", "\u2705 Allowed text from " + sender + " \u2014 left in Messages (always allowed)");
        }
        // Requires a licensed unknown sender who is not always allowed and at least one cleanup
        // option. It does not depend on theirTurn, so an update where our own message is newest is
        // hidden too.
        boolean hideIt = licensed && unknownCase && !allowedSender && cleanupOn;

        // Keyword answers go first (licensed only); otherwise the ordinary auto-reply.
        if (theirTurn && (!licensed || !keywordAnswer(sbn, n, prefs, sender, isPrivate, unknownCase))) {
            // Without a licence keywordAnswer is never called; with one, autoReply runs only when
            // keywordAnswer returns false.
            if (unknownCase) {
                // Unknown senders get a reply only through the licensed unknown switch, or through
                // an active vacation or driving mode that includes unknown senders; autoReply then
                // picks which text to send.
                if ((licensed && prefs.unknownSwitch())
                        || (prefs.vacationActive() && prefs.vacationUnknown())
                        || (prefs.driveActive() && prefs.driveUnknown())) {
                    autoReply(sbn, n, prefs, sender, false, true);
                }
            } else {
                autoReply(sbn, n, prefs, sender, isPrivate, false);
            }
        }

        // When hiding is the only cleanup, History records "Hidden" instead of "Received".
        boolean hiddenOnly = hideIt && prefs.hideUnknown() && !prefs.archiveUnknown() && !prefs.deleteUnknown() && !prefs.spamUnknown();
        // With hiding as the only cleanup, the entry below says "Hidden" instead of "Received".
        // With hiding plus archiving, "Received" is written here and the ArchiveService line is
        // logged below.
        if (licensed && unknownCase && theirTurn && !hiddenOnly) History.record(this, sender, "Received", latestText(n));

        if (hideIt) {
            if (prefs.hideUnknown() && theirTurn
                    && !prefs.archiveUnknown() && !prefs.deleteUnknown() && !prefs.spamUnknown()) History.record(this, sender, "Hidden", latestText(n));
            // Mark read, then clear the notification shortly after.
            if (prefs.hideUnknown()) {
                // The read button is pressed first and the cancel runs 1.5 s later on the main
                // looper. The key is copied to a final local because the lambda runs after
                // handle() returns.
                Notification.Action readAction = findAction(n, Notification.Action.SEMANTIC_ACTION_MARK_AS_READ, "read");
                if (readAction != null) press(readAction);
                final String k = sbn.getKey();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try { cancelNotification(k); } catch (Exception ignored) {}
                }, 1500);
            }
            // Counted once per message from the sender.
            if (theirTurn) Stats.bump(this, "unknown");
            if ((prefs.archiveUnknown() || prefs.deleteUnknown() || prefs.spamUnknown()) && theirTurn) {
                // ArchiveService.request returns the text that is appended to this log line.
                prefs.addLog("Unknown number " + sender + ": "
                        + ArchiveService.request(this, sender, true, latestText(n)));
            }
        }

        // Private contacts: keep the Reply action for the private list, optionally mark the
        // text read and archive the chat, then clear the notification.
        if (isPrivate) {
            // The stored action is overwritten on every notification, so replyTo always uses the
            // newest Reply action.
            Notification.Action replyAction = findReplyAction(n);
            if (replyAction != null) PRIVATE_REPLY.put(sender, replyAction);
            String pRead = "off", pArch = "off";
            if (prefs.privateMarkRead()) {
                Notification.Action act = findAction(n, Notification.Action.SEMANTIC_ACTION_MARK_AS_READ, "read");
                // Each status ends as "off", "no button", "pressed" or "failed" for the log line
                // below.
                pRead = act == null ? "no button" : press(act) ? "pressed" : "failed";
            }
            if (prefs.keepArchived()) {
                Notification.Action act = findAction(n, Notification.Action.SEMANTIC_ACTION_ARCHIVE, "archive");
                // With no archive button, ArchiveService is asked only when new messages were
                // saved; otherwise the status is "nothing new".
                pArch = act != null ? (press(act) ? "pressed" : "failed")
                        : vaulted > 0 ? ArchiveService.request(this, sender) : "nothing new";
            }
            if (vaulted > 0) {
                prefs.addLog("   Buttons: " + buttonList(n)
                        + " \u00B7 mark read: " + pRead + " \u00B7 archive: " + pArch);
            }
            // Private notifications are cancelled after 1.5 s whether or not anything was saved.
            final String k = sbn.getKey();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { cancelNotification(k); } catch (Exception ignored) {}
            }, 1500);
        }
    }

    // Find a non-text action by its semantic type, falling back to a title match
    // that excludes "unread".
    private static Notification.Action findAction(Notification n, int semantic, String titleWord) {
        // The first pass checks every action for the semantic type, so a semantic match beats an
        // earlier title match, and actions with text input are never returned.
        if (n.actions == null) return null;
        for (Notification.Action a : n.actions) {
            boolean isText = a.getRemoteInputs() != null && a.getRemoteInputs().length > 0;
            if (!isText && a.getSemanticAction() == semantic) return a;
        }
        // Take actions "Reply" (text input), "Mark as unread" and "Mark as read", none tagged,
        // with the word "read". The first is skipped as a text action, the second because it
        // contains "unread", and "Mark as read" is returned.
        for (Notification.Action a : n.actions) {
            boolean isText = a.getRemoteInputs() != null && a.getRemoteInputs().length > 0;
            if (isText) continue;
            String title = a.title == null ? "" : a.title.toString().toLowerCase();
            if (title.contains(titleWord) && !title.contains("unread")) return a;
        }
        return null;
    }

    private boolean press(Notification.Action act) {
        // Fires the action with an empty fill-in Intent; any exception, not only a cancelled
        // PendingIntent, gives false.
        try { act.actionIntent.send(this, 0, new Intent()); return true; }
        catch (Exception e) { return false; }
    }

    // The titled button labels of a notification, comma-separated, or "none".
    private static String buttonList(Notification n) {
        // Titles "Reply" and "Mark as read" give "Reply, Mark as read"; untitled buttons are left
        // out.
        StringBuilder sb = new StringBuilder();
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                if (a.title == null) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(a.title);
            }
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    // Sends the driving, vacation, unknown-sender or ordinary reply, optionally after a wait.
    // A delayed reply is skipped if the notification was removed by the user during the wait.
    private void autoReply(StatusBarNotification sbn, Notification n, Prefs prefs, String sender, boolean isPrivate, boolean forUnknown) {
        boolean licensed = License.allowed(this);

        // Driving wins over vacation, since vacationCase is computed only when drivingCase is
        // false. For unknown senders, each mode also needs its own unknown option.
        boolean drivingCase = licensed && (!forUnknown || prefs.driveUnknown()) && Driving.confirmActive(this, prefs);
        boolean vacationCase = licensed && !drivingCase && prefs.vacationActive() && (!forUnknown || prefs.vacationUnknown());

        if (!drivingCase && !vacationCase) {
            // The ordinary switch matters only when neither mode applies: the unknown switch for
            // unknown senders, and the main switch otherwise.
            boolean enabledSwitch = forUnknown ? prefs.unknownSwitch() : prefs.enabled();
            if (!enabledSwitch) {
                if (prefs.diagOn()) diag("off:" + sender, "\uD83D\uDC40 No reply to " + (isPrivate ? "a private contact" : sender) + " — "
                        + (forUnknown ? "Auto-reply to numbers not in my contacts (U) is off" : "Auto-reply (C) is off"));
                return;
            }
        }

        // A missing Reply button is logged under "noreply:" + sender, the same diag key
        // keywordAnswer uses, so the two share one 5-minute throttle.
        Notification.Action action = findReplyAction(n);
        if (action == null) {
            diag("noreply:" + sender, "Couldn't reply to " + (isPrivate ? "a private contact" : sender)
                    + " (Messages' notification has no Reply button)");
            return;
        }

        String who = isPrivate ? "a private contact" : sender;
        // Per-sender dedupe key.
        String sk = sbn.getPackageName() + "|" + sender.toLowerCase();
        long now = System.currentTimeMillis();
        String key = sbn.getKey();

        // Driving and vacation replies are deduped under their own scope.
        String scope = (drivingCase ? "drive|" : "vacation|") + sk;
        // The scope key keeps driving and vacation dedupe apart from ordinary replies; for an
        // ordinary reply it is built but only sk is used.
        String skip = drivingCase ? ReplyLogic.driveSkipReason(prefs, sender, scope)
                : vacationCase ? ReplyLogic.vacationSkipReason(prefs, sender, scope, now)
                : ReplyLogic.skipReason(this, prefs, sender, sk, now, forUnknown);

        // mode selects what Rotate uses for both the pick and the delay; baseText is passed to
        // Rotate.pick, and the text it returns is what gets sent.
        String mode = drivingCase ? "drive"
                : vacationCase ? "vacation"
                : forUnknown ? "unknown" : "reply";
        String baseText = drivingCase ? prefs.driveMessage()
                : vacationCase ? prefs.vacationMessage()
                : forUnknown ? prefs.unknownMessage() : prefs.message();

        // The map is emptied once it holds more than 200 entries. A pending delayed reply whose
        // entry was cleared falls back to the action it captured.
        if (latestReply.size() > 200) latestReply.clear();
        // Stored before the skip check. A repost of the same notification during a wait is skipped
        // by the cooldown set when the wait began, yet it still refreshes the action the delayed
        // task will use.
        latestReply.put(key, action);
        if (skip != null) {
            // "already replied recently" is logged only when the last reply is more than 10 s old.
            boolean cooldown = "already replied recently".equals(skip);
            // A reply sent at time t followed by a repost at t+3 s is skipped silently; a repost
            // at t+15 s is skipped and logged.
            if (!cooldown || shouldLogCooldown(prefs, sk, now)) {
                prefs.addLog("Skipped " + who + " (" + skip + ")");
            }
            return;
        }

        prefs.markReplied(sk, now); // claim the slot before any wait
        // Driving and vacation replies also mark their own scope. finishReply resets both keys to
        // 0 when the send fails, so the next message can try again.
        if (vacationCase || drivingCase) prefs.markReplied(scope, now);
        Rotate.Pick pick = Rotate.pick(this, mode, baseText, sender);
        String toSend = pick.text;
        String msg = (drivingCase ? "\uD83D\uDE97 Driving reply to "
                : vacationCase ? "\uD83C\uDFD6\uFE0F Vacation reply to ": "Replied to ") + who
                + ((forUnknown && !vacationCase && !drivingCase) ? " (not in contacts reply)" : "") + pick.tag();
        // Given in seconds; the delay below multiplies by 1000L so a large value can't overflow an
        // int.
        int waitSec = Rotate.delaySec(this, mode);

        if (waitSec <= 0) { // instant reply
            finishReply(prefs, action, toSend, msg, who, sender, isPrivate, drivingCase, vacationCase, sk, scope);
            return;
        }

        // Not checked for private senders or for hidden unknown senders, whose notifications
        // handle() cancels itself after 1.5 s.
        boolean checkIfYouOpened = !isPrivate && !(forUnknown && prefs.hideUnknown());
        // The waiting entry makes onNotificationRemoved record removals of this key. handledAt is
        // cleared so that a removal left over from an earlier wait on the same key doesn't count.
        waiting.put(key, now);
        handledAt.remove(key); // clear any earlier removal of this key
        prefs.addLog("\u23F1 Waiting " + Rotate.waitText(waitSec) + " before replying to " + who);
        final String waitWho = who;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Both entries are removed first, so removals of this key after the wait are no longer
            // tracked.
            waiting.remove(key);
            Long tappedAt = handledAt.remove(key);
            // Skip when the user opened or answered the text during the wait.
            if (checkIfYouOpened && tappedAt != null) {
                prefs.addLog("Skipped " + waitWho + " (you opened or answered the text during the wait)");
                return;
            }
            // Prefer the newest Reply action seen for this key.
            Notification.Action fresh = latestReply.containsKey(key) ? latestReply.remove(key) : action;
            finishReply(prefs, fresh, toSend, msg, waitWho, sender, isPrivate, drivingCase, vacationCase, sk, scope);
        }, waitSec * 1000L);
    }

    private void finishReply(Prefs prefs, Notification.Action action, String toSend, String msg, String who, String sender, boolean isPrivate,
                             boolean drivingCase, boolean vacationCase, String sk, String scope) {
        // Taken before sending and used as the vault timestamp of the sent text.
        long t = System.currentTimeMillis();
        if (sendReply(this, action, toSend)) {
            Stats.bump(this, drivingCase ? "driving" : vacationCase ? "vacation" : "replies");
            prefs.addLog(msg);
            // Keep the private-contact copy of what we sent.
            if (isPrivate) Vault.add(this, Collections.singletonList(new Vault.Msg(sender, toSend, t, true)));
        } else {
            // Setting the timestamp to 0 lets the next message from this sender pass the cooldown
            // check at once.
            prefs.markReplied(sk, 0);
            // Release the driving/vacation slot too.
            if (vacationCase || drivingCase) prefs.markReplied(scope, 0);
            prefs.addLog("Couldn't reply to " + who + " (Messages refused)");
        }
    }

    // Answer a text that matches one of the user's keyword rules. Returns true when the
    // text was answered now or already within the cooldown, so no ordinary reply follows.
    private boolean keywordAnswer(StatusBarNotification sbn, Notification n, Prefs prefs, String sender, boolean isPrivate, boolean unknownCase) {
        // Returning false lets the caller fall through to the ordinary auto-reply.
        if (!prefs.keywordOn()) return false;
        if (unknownCase && !prefs.keywordUnknown()) return false;
        // Numeric senders shorter than 7 digits never get keyword answers.
        if (ReplyLogic.looksLikeNumber(sender) && ReplyLogic.normalize(sender).length() < 7) return false;
        String body = latestText(n);
        // m[0] is the matched rule's keyword text, lowercased for the cooldown key and shown
        // through firstKeyword; m[1] is the answer that is sent.
        String[] m = ReplyLogic.matchKeyword(prefs.keywordRules(), body);
        if (m == null) return false;
        String who = isPrivate ? "a private contact" : sender;
        Notification.Action action = findReplyAction(n);
        if (action == null) { diag("noreply:" + sender, "Couldn't send a keyword answer to " + who + " (Messages' notification has no Reply button)"); return false; }

        String sk = sbn.getPackageName() + "|" + sender.toLowerCase();
        long now = System.currentTimeMillis();
        // Each rule answers a conversation at most once per cooldown.
        String kw = "keyword|" + m[0].toLowerCase() + "|" + sk;
        // The cooldown is at least one minute: a setting of 0 still blocks a second answer for
        // 60,000 ms.
        long mins = Math.max(1, prefs.cooldownMinutes());
        if (now - prefs.lastReplyTo(kw) < mins * 60_000L) return true; // already answered this question; don't double-log

        // Both the rule key and the sender key are marked before sending, so autoReply's own
        // cooldown also sees this answer.
        long senderBefore = prefs.lastReplyTo(sk);
        prefs.markReplied(kw, now);
        prefs.markReplied(sk, now);
        if (sendReply(this, action, m[1])) {
            Stats.bump(this, "keywords");
            prefs.addLog("\uD83D\uDD11 Keyword answer to " + who + " (\"" + ReplyLogic.firstKeyword(m[0]) + "\")");
            if (isPrivate) Vault.add(this, Collections.singletonList(new Vault.Msg(sender, m[1], now, true)));
            return true;
        }
        // On failure both keys go back, and returning false lets handle() try the ordinary reply.
        prefs.markReplied(kw, 0);
        prefs.markReplied(sk, senderBefore);
        prefs.addLog("Couldn't send a keyword answer to " + who + " (Messages refused)");
        return false;
    }

    // A text was caught by a filter: hide it and, unless the action is "hide", ask
    // ArchiveService to act on it. No auto-reply. Writes History, Stats and a log line.
    private void handleSpam(StatusBarNotification sbn, Notification n, Prefs prefs, String sender, String reason) {
        // spamAction drives both the past-tense word in the logs and the ArchiveService request;
        // any value other than block, delete or archive is treated as "hidden".
        String action = prefs.spamAction();
        String body = latestText(n);
        // Mark as read, then clear the notification shortly after.
        Notification.Action read = findAction(n, Notification.Action.SEMANTIC_ACTION_MARK_AS_READ, "read");
        // Same mark-read then delayed-cancel sequence as for hidden unknown senders. The cancel
        // reaches onNotificationRemoved with a listener reason, so it never counts as the user
        // handling the text.
        if (read != null) press(read);
        final String k = sbn.getKey();
        new Handler(Looper.getMainLooper()).postDelayed(() -> { try { cancelNotification(k); } catch (Exception ignored) {} }, 1500);

        String how = "block".equals(action) ? "blocked"
                : "delete".equals(action) ? "deleted" : "archive".equals(action) ? "archived" : "hidden";
        // Region, suspicious-sender and Shield reasons start with their emoji.
        boolean shieldBlock = reason.startsWith("\uD83C\uDF0E") || reason.startsWith("\uD83C\uDFAD") || reason.startsWith("\uD83D\uDEE1");
        History.record(this, sender, shieldBlock
                ? "Blocked: " + reason.substring(2).trim() + " (" + how + ")"
                : "Spam filter " + reason + " (" + how + ")", body);
        Stats.bump(this, "spam");
        // A "block" action is sent to ArchiveService as "spam"; "hide" sends nothing and leaves
        // the cleanup text empty.
        String cleanup = "hide".equals(action) ? ""
                : " \u2014 " + ArchiveService.requestAction(this, sender, "block".equals(action) ? "spam" : action, body);
        prefs.addLog(shieldBlock ? reason + " \u2014 text from " + sender + ": " + how + cleanup
                : "\uD83D\uDEAB Spam filter " + reason + " matched " + sender + ": " + how + cleanup);
    }

    // The newest message's text, falling back to the notification's plain text.
    // Null when there is nothing readable.
    private static String latestText(Notification n) {
        Parcelable[] msgs = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (msgs != null && msgs.length > 0 && msgs[msgs.length - 1] instanceof Bundle) {
            // Reads the "text" key of the last message bundle, which is the newest message;
            // EXTRA_TEXT is used only when that is missing.
            CharSequence cs = ((Bundle) msgs[msgs.length - 1]).getCharSequence("text");
            if (cs != null) return cs.toString();
        }
        CharSequence raw = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return raw == null ? null : raw.toString();
    }

    // Pull the other person's messages out of a messaging-style notification, using the
    // 'sender' keys of each message bundle.
    private static List<Vault.Msg> extractMessages(Notification n, String senderName, long fallbackTime) {
        List<Vault.Msg> out = new ArrayList<>();
        Parcelable[] arr = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // Once message bundles exist, the EXTRA_TEXT fallback is never used, so a notification
        // whose messages are all ours gives an empty list.
        if (arr != null && arr.length > 0) {
            for (Parcelable p : arr) {
                if (!(p instanceof Bundle)) continue;
                Bundle b = (Bundle) p;
                // Messages without a sender are our own replies.
                if (b.get("sender") == null && b.get("sender_person") == null) continue;
                CharSequence text = b.getCharSequence("text");
                if (text == null || text.length() == 0) continue;
                // Each message keeps its own "time" when present, otherwise the notification's
                // post time, and every message is credited to the title name.
                out.add(new Vault.Msg(senderName, text.toString(), b.getLong("time", fallbackTime)));
            }
            return out;
        }
        // No per-message bundles to split; keep the notification text as one message.
        CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (body != null && body.length() > 0) out.add(new Vault.Msg(senderName, body.toString(), fallbackTime));
        return out;
    }

    // key -> when diag last logged it.
    private static final Map<String, Long> DIAG = new ConcurrentHashMap<>();

    // Logs a line at most once per key every 5 minutes.
    private void diag(String key, String msg) {
        long now = System.currentTimeMillis();
        Long last = DIAG.get(key);
        // A key logged at 0 s is dropped at 200 s and logged again at 301 s; the stored time
        // changes only when a line is actually written.
        if (last != null && now - last < 300_000) return;
        DIAG.put(key, now);
        new Prefs(this).addLog(msg);
    }

    // True when the last reply to this key is more than 10 seconds old.
    private boolean shouldLogCooldown(Prefs prefs, String sk, long now) {
        // Used only for the "already replied recently" skip, so repeated reposts right after a
        // reply don't flood the log.
        return now - prefs.lastReplyTo(sk) > 10_000;
    }

    // True when the newest message in the conversation was sent by us (a 'sender' key exists
    // only on messages from other people). False when the messages are missing or unreadable.
    private static boolean lastMessageIsFromMe(Bundle extras) {
        Parcelable[] arr = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // Missing or empty messages count as not from me, which treats the text as the other
        // person's turn.
        if (arr == null || arr.length == 0) return false;
        Parcelable p = arr[arr.length - 1];
        if (!(p instanceof Bundle)) return false;
        Bundle b = (Bundle) p;
        // Checks both "sender" and "sender_person", as extractMessages does, so the two methods
        // agree on which messages are ours.
        return b.get("sender") == null && b.get("sender_person") == null;
    }

    // The action used to answer a conversation: one with a free-form remote input,
    // preferring the one tagged SEMANTIC_ACTION_REPLY.
    private static Notification.Action findReplyAction(Notification n) {
        // Actions offering only preset choices are skipped. With "Quick reply" (free-form,
        // untagged) followed by "Reply" (free-form, SEMANTIC_ACTION_REPLY), "Reply" is returned;
        // if neither were tagged, the first free-form one would win.
        if (n.actions == null) return null;
        Notification.Action best = null;
        for (Notification.Action a : n.actions) {
            RemoteInput[] ris = a.getRemoteInputs();
            if (ris == null || ris.length == 0) continue;
            boolean freeform = false;
            // An action qualifies if any one of its inputs allows free text.
            for (RemoteInput ri : ris) if (ri.getAllowFreeFormInput()) freeform = true;
            if (!freeform) continue;
            if (a.getSemanticAction() == Notification.Action.SEMANTIC_ACTION_REPLY) return a;
            if (best == null) best = a;
        }
        return best;
    }

    private static boolean sendReply(Context ctx, Notification.Action action, String reply) {
        try {
            RemoteInput[] remoteInputs = action.getRemoteInputs();
            Bundle input = new Bundle();
            // Every remote input gets the same text under its own result key.
            for (RemoteInput ri : remoteInputs) input.putCharSequence(ri.getResultKey(), reply);
            Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RemoteInput.addResultsToIntent(remoteInputs, intent, input);
            action.actionIntent.send(ctx, 0, intent);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
