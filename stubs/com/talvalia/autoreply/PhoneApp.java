/*
 * Stand-in for the phone's calling side, written from Auto Reply's own calls: an incoming call is
 * handed to the call-screening service as the Call.Details that Telecom would give it (number,
 * direction, the network's caller-ID verification), and the service's answer is read back; a call
 * that was missed shows up as the Phone app's "Missed call" notification, posted to the
 * notification listener; a call that ended goes in the call log (Calls), which tells its watchers.
 */
package com.talvalia.autoreply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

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

    /** The call log, newest call first, in the columns the app asks for. */
    public static class Calls extends ContentProvider {
        private static final List<String> COLUMNS = Arrays.asList(CallLog.Calls._ID,
                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION);
        private final List<Object[]> rows = new ArrayList<>();

        static Calls install() {
            return Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        }

        /** A call (CallLog.Calls.INCOMING_TYPE and so on) that began at start and lasted seconds. */
        void ended(String number, int type, long start, long seconds) {
            rows.add(0, new Object[]{(long) rows.size() + 1, number, type, start, seconds});
            getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor out = new MatrixCursor(projection);
            for (Object[] r : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = r[COLUMNS.indexOf(projection[i])];
                out.addRow(values);
            }
            return out;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }
}
