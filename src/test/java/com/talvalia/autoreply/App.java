package com.talvalia.autoreply;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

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

    static void grantSmsAndContacts() {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
