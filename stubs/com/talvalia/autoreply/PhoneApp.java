/*
 * Stand-in for the phone's calling side, written from Auto Reply's own calls: an incoming call is
 * handed to the call-screening service as the Call.Details that Telecom would give it (number,
 * direction, the network's caller-ID verification), and the service's answer is read back; a call
 * that was missed shows up as the Phone app's "Missed call" notification, posted to the
 * notification listener.
 */
package com.talvalia.autoreply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.Connection;
import android.telecom.TelecomManager;

class PhoneApp {
    static final String PACKAGE = "com.google.android.dialer";

    /** A call from this number rings; what the screening service answered. */
    static CallScreeningService.CallResponse ring(CallBlocker blocker, String number) {
        return ring(blocker, number, Connection.VERIFICATION_STATUS_PASSED);
    }

    static CallScreeningService.CallResponse ring(CallBlocker blocker, String number, int verification) {
        Call.Details details = new Call.Details(Call.STATE_RINGING, "call-" + System.nanoTime(),
                Uri.fromParts("tel", number, null), TelecomManager.PRESENTATION_ALLOWED, null,
                TelecomManager.PRESENTATION_ALLOWED, null, 0, 0, null, 0, null, 0, null,
                new Bundle(), new Bundle(), System.currentTimeMillis(), null,
                Call.Details.DIRECTION_INCOMING, verification, null);
        blocker.onScreenCall(details);
        return shadowOf(blocker).getLastRespondToCallInput().get().getCallResponse();
    }

    /** The Phone app's notification for a missed call from who (a number or a contact's name). */
    static void missedCall(Context ctx, NotificationListenerService listener, String who) {
        Notification n = new Notification.Builder(ctx, "missed_calls")
                .setSmallIcon(android.R.drawable.stat_notify_missed_call)
                .setContentTitle("Missed call")
                .setContentText(who)
                .build();
        listener.onNotificationPosted(new StatusBarNotification(PACKAGE, PACKAGE, 1, null,
                Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
    }
}
