package com.talvalia.autoreply;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What the tests do as the phone's owner: grant access, open the app, wait for the main thread. */
final class App {
    private App() {}

    static Application ctx() { return RuntimeEnvironment.getApplication(); }

    /** The owner turns on Notification access for Auto Reply in the phone's settings. */
    static void grantNotificationAccess() {
        Settings.Secure.putString(ctx().getContentResolver(), "enabled_notification_listeners",
                ctx().getPackageName() + "/" + ReplyService.class.getName());
    }

    static void grant(String... permissions) {
        shadowOf(ctx()).grantPermissions(permissions);
    }

    /** A phone that can text, with Auto Reply allowed to text and to read and write contacts. */
    static void grantSmsAndContacts() {
        shadowOf(ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The phone's SMS service, which SmsManager.divideMessage asks for the subscription;
        // Robolectric's SmsManager records the sends.
        try {
            Class<?> isms = Class.forName("com.android.internal.telephony.ISms");
            ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", ReflectionHelpers.createNullProxy(isms));
            ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** Android binds the notification listener. */
    static ReplyService replyService() {
        return Robolectric.setupService(ReplyService.class);
    }

    /** The owner opens the app (past the app lock) on a tab. */
    static MainActivity open(String tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("openTab", tab)).setup().get();
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        }
        idle();
        return a;
    }

    /** Every view of that type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i), type));
        }
        return out;
    }

    /** The first view under root showing exactly this text. */
    static TextView withText(View root, String text) {
        for (TextView t : all(root, TextView.class)) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no view says " + text);
    }

    /** The dialog now showing. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits (up to 5 s) for work that runs on a background thread, such as ScheduledReceiver's. */
    static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The text sent since the last look, as "to: text", or null. */
    static String texted() {
        org.robolectric.shadows.ShadowSmsManager sms =
                shadowOf(ctx().getSystemService(android.telephony.SmsManager.class));
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        return last == null ? null : last.getDestinationAddress() + ": " + last.getText();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
