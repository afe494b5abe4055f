/*
 * Stand-in for the Messages app, written from Auto Reply's own calls. It keeps a conversation per
 * sender and, when a text arrives, posts that conversation's notification to a notification
 * listener the way Messages does: the sender as title, EXTRA_MESSAGES bundles with text, sender
 * and time (my own replies without a sender), a free-form Reply action with a RemoteInput, Mark as
 * read and Archive. What comes back through those actions is recorded: a reply also joins the
 * conversation as mine, as it would in Messages.
 */
package com.talvalia.autoreply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Messages {
    static final String PACKAGE = "com.google.android.apps.messaging";
    private static final String REPLY = PACKAGE + ".REPLY", READ = PACKAGE + ".READ",
            ARCHIVE = PACKAGE + ".ARCHIVE";
    private static final String KEY = "reply_text";

    private final Context ctx;
    private final Map<String, List<Bundle>> chats = new LinkedHashMap<>();
    /** Replies sent back through the Reply action, as "sender: text". */
    final List<String> replies = new ArrayList<>();
    /** Senders whose Mark as read / Archive button was pressed. */
    final List<String> read = new ArrayList<>();
    final List<String> archived = new ArrayList<>();

    Messages(Context ctx) {
        this.ctx = ctx;
        IntentFilter f = new IntentFilter(REPLY);
        f.addAction(READ);
        f.addAction(ARCHIVE);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String sender = i.getStringExtra("sender");
                if (REPLY.equals(i.getAction())) {
                    Bundle results = RemoteInput.getResultsFromIntent(i);
                    CharSequence text = results == null ? null : results.getCharSequence(KEY);
                    if (text == null) return;
                    replies.add(sender + ": " + text);
                    chat(sender).add(message(text.toString(), null));
                } else if (READ.equals(i.getAction())) {
                    read.add(sender);
                } else {
                    archived.add(sender);
                }
            }
        }, f, Context.RECEIVER_EXPORTED);
    }

    private List<Bundle> chat(String sender) {
        return chats.computeIfAbsent(sender, k -> new ArrayList<>());
    }

    private static Bundle message(String text, String sender) {
        Bundle b = new Bundle();
        b.putCharSequence("text", text);
        b.putLong("time", System.currentTimeMillis());
        if (sender != null) b.putCharSequence("sender", sender);
        return b;
    }

    /** A text from sender arrives: its conversation's notification goes to the listener. */
    StatusBarNotification receive(NotificationListenerService listener, String sender, String text) {
        chat(sender).add(message(text, sender));
        StatusBarNotification sbn = notification(sender);
        shadowOf(listener).addActiveNotification(sbn);     // showing in the shade
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /** The conversation's notification as it stands now. */
    StatusBarNotification notification(String sender) {
        List<Bundle> msgs = chat(sender);
        int id = Math.abs(sender.hashCode());
        Notification n = new Notification.Builder(ctx, "messages")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(sender)
                .setContentText(msgs.get(msgs.size() - 1).getCharSequence("text"))
                .addAction(new Notification.Action.Builder(null, "Reply", action(REPLY, sender, id, true))
                        .addRemoteInput(new RemoteInput.Builder(KEY).setLabel("Message").build())
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build())
                .addAction(new Notification.Action.Builder(null, "Mark as read", action(READ, sender, id, false))
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).build())
                .addAction(new Notification.Action.Builder(null, "Archive", action(ARCHIVE, sender, id, false))
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_ARCHIVE).build())
                .build();
        n.extras.putParcelableArray(Notification.EXTRA_MESSAGES, msgs.toArray(new Parcelable[0]));
        return new StatusBarNotification(PACKAGE, PACKAGE, id, null, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    private PendingIntent action(String what, String sender, int id, boolean mutable) {
        // The Reply action must take the typed text in, so only it is mutable.
        return PendingIntent.getBroadcast(ctx, id + what.hashCode(),
                new Intent(what).setPackage(ctx.getPackageName()).putExtra("sender", sender),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE));
    }
}
