/*
 * Gates the app behind fingerprint, face or device-credential checks and locks it again when the
 * whole app leaves the screen. watch hooks the activity lifecycle once per process and counts
 * started activities. When that count reaches zero, it either locks at once or, if a prompt or
 * picker was in front, records the time and locks only if the next start comes after the grace
 * period. prompt shows the system sheet and sets unlocked on success, and canLock tells callers
 * whether such a sheet is available at all. All state is static and shared by every activity.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

/** The app lock: fingerprint, face or PIN to open Auto Reply. */
public class AppLock {

    /** Tracks whether the app is on screen, so it can re-lock after a pause. */
    private static int started = 0;
    /**
     * Wall-clock time at which the last activity stopped while a prompt or picker was in front; 0
     * means no grace period is pending.
     */
    private static long leftAt = 0;
    /**
     * Makes repeated calls to watch register the lifecycle callbacks only once.
     */
    private static boolean watching = false;

    /** Has the user already got through? True until the app leaves the screen. */
    static boolean unlocked = false;
    /** A biometric / PIN sheet is up - don't lock underneath it. */
    static boolean promptOpen = false;
    /** The contact or number picker is open - it looks like leaving the app. */
    static boolean pickerOpen = false;
    /** A switch between screens is in progress; cleared on every lock. */
    static boolean internalNav = false;

    /** After this away (ms), a re-open asks again. Keeps the pickers usable. */
    private static final long PICKER_GRACE = 10 * 60 * 1000L;

    /** Forget the unlock, so the lock asks again on the next screen. */
    static void lock() {
        unlocked = false;
        // internalNav is cleared along with unlocked, so a lock never leaves a screen switch
        // marked as still in progress.
        internalNav = false;
    }

    /** Re-lock the app when it leaves the screen, unless a prompt or a picker
     *  is in front. Only whole app switches count. */
    static void watch(Application app) {
        if (watching) return;
        watching = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {
                // Only the first activity to start after the whole app was gone checks the grace.
                // Gone at 12:00 with the picker open and back at 12:11, the 11 minutes exceed
                // PICKER_GRACE (10 minutes) and the app locks; back at 12:05, it stays unlocked.
                if (started == 0 && leftAt > 0
                        && System.currentTimeMillis() - leftAt > PICKER_GRACE) lock();
                started++;
                // Any start ends the grace period and clears the picker flag, so the next
                // departure is judged afresh.
                leftAt = 0;
                pickerOpen = false;
            }
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {
                // Clamped at zero so that a stop with no matching start, such as one for an
                // activity started before watch was called, can't push the count negative.
                started = Math.max(0, started - 1);
                // A rotation stops and restarts the activity; isChangingConfigurations keeps that
                // from counting as leaving the app.
                if (started <= 0 && !a.isChangingConfigurations()) {
                    // With a picker or prompt in front, the lock is put off until the next start,
                    // where the elapsed time decides it.
                    if (pickerOpen || promptOpen) leftAt = System.currentTimeMillis();
                    else lock();
                }
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Can this phone lock the app at all? Biometric or screen-lock PIN
     *  on Android 11+, device lock (PIN / pattern) below it. */
    static boolean canLock(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager bm = a.getSystemService(BiometricManager.class);
            // canAuthenticate returns 0, meaning success, only when weak biometrics or a device
            // credential is enrolled and usable.
            return bm != null && bm.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0;
        }
        // Below Android 11, isDeviceSecure is true when a PIN, pattern or password is set, which
        // is what setDeviceCredentialAllowed relies on.
        KeyguardManager km = a.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure();
    }

    /** Pop a fingerprint / face / PIN sheet (just the device's own lock on old
     *  phones); 'result' runs once with whether the user got in. */
    static void prompt(Activity a, Result result) {
        // Set before the sheet appears, so the activity stopping beneath it is handled as a
        // deferral and not as a lock.
        promptOpen = true;
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
                .setTitle("Auto Reply")
                .setSubtitle("Unlock to open Auto Reply");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            b.setDeviceCredentialAllowed(true);
        }
        // Callbacks run on the main thread through the activity's main executor.
        b.build().authenticate(new CancellationSignal(), a.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        promptOpen = false;
                        unlocked = true;
                        EventLog.add(a, "🔐 Auto Reply unlocked (fingerprint, face or PIN)");
                        result.done(true, null);
                    }
                    // Errors include the user cancelling the sheet; unlocked is left as it was,
                    // and result gets the system's message.
                    @Override public void onAuthenticationError(int code, CharSequence err) {
                        promptOpen = false;
                        EventLog.add(a, "🔐 Unlock didn't finish: " + err);
                        result.done(false, err);
                    }
                    @Override public void onAuthenticationFailed() {
                        // The fingerprint / face didn't match - a sheet stays up so they can try again
                        EventLog.add(a, "🔐 Unlock attempt failed (fingerprint or face not recognised)");
                    }
                });
    }

    /**
     * Called by prompt with true and a null error on success, and with false and the system's
     * message on an error.
     */
    interface Result { void done(boolean ok, CharSequence error); }
}
