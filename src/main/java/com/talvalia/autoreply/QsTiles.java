/*
 * Quick Settings tiles that each flip one stored setting or open the main activity with a request.
 * The system calls onStartListening and onClick on a Base subclass. onClick runs doTap, after an
 * unlock if the device is locked. doTap hands a fresh Prefs to the subclass's tap, opens
 * MainActivity when tap returns a string, then always redraws. draw builds the tile's state and
 * subtitle from isOn and sub, so each subclass supplies only those and tap.
 */
package com.talvalia.autoreply;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Quick Settings tiles. Each tile is its own TileService subclass;
 * they share drawing, tapping and logging through Base.
 */
public final class QsTiles {
    private QsTiles() {}

    /**
     * Formats an epoch-millisecond instant as 12-hour clock time in the default time zone; for
     * example, an instant at 15:05 gives "until 3:05 PM". Locale.US keeps the AM/PM text fixed
     * whatever the device language.
     */
    static String until(long ms) {
        return "until " + new SimpleDateFormat("h:mm a", Locale.US)
                .format(new Date(ms));
    }

    /**
     * The secure setting holds all enabled notification listeners as one string, and this only
     * checks that the package name appears somewhere in it; a null setting counts as no access.
     */
    static boolean notifAccess(Context c) {
        String flat = Settings.Secure.getString(
                c.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(c.getPackageName());
    }

    /** First "call from" number in the event log (up to 3000 lines)
     *  that is not in the phone's contacts, or null. */
    public static String lastUnknownCaller(Context c) {
        // Matches an optional plus and parenthesis, a digit, at least six digits or separators,
        // then a digit, so the shortest accepted number is eight characters, such as "555-1234".
        // The group keeps the number as written, separators included.
        Pattern p = Pattern.compile(
                "call from (\\+?\\(?[0-9][0-9 ()\\-.]{6,}[0-9])");
        // n counts every line read, matching or not, so at most 3000 lines are examined, in the
        // order EventLog.readAll returns them.
        int n = 0;
        for (String line : EventLog.readAll(c)) {
            if (++n > 3000) break;
            Matcher m = p.matcher(line);
            if (!m.find()) continue;
            String num = m.group(1).trim();
            // A repeated number is looked up again on each line. The result is null when the log
            // is empty, nothing matches, or every match is a contact.
            if (!ContactFlags.inContacts(c, num)) return num;
        }
        return null;
    }

    /**
     * Subclasses supply isOn and tap. An isOn of null marks a tile with no on/off state, which
     * draw shows as inactive.
     */
    public abstract static class Base extends TileService {
        abstract Boolean isOn(Prefs p);

        /** Small text under the name (API 29+). null = leave it off. */
        String sub(Prefs p) {
            // With a null isOn the default gives no subtitle, which is why the action tiles
            // override sub with fixed text.
            Boolean on = isOn(p);
            return on == null ? null : (on ? "On" : "Off");
        }

        /** Do the toggle. Return "tab:" plus a tab name, or another
         *  action, to open the app with it; or null to just redraw
         *  the tile. */
        abstract String tap(Prefs p);

        @Override
        public void onStartListening() {
            // Redraws on every show, since the app or other tiles may have changed the stored
            // settings meanwhile.
            draw();
        }

        @Override
        public void onClick() {
            // The phone is locked: unlock first, then act.
            if (isLocked()) unlockAndRun(this::doTap);
            else doTap();
        }

        private void doTap() {
            // A new Prefs on each tap means tap sees the current stored values. tap both changes
            // and logs the setting before the app is opened.
            String tab = tap(new Prefs(this));
            if (tab != null) openApp(tab);
            // draw runs even after openApp, so a toggle that also opens the app still shows its
            // new state.
            draw();
        }

        void draw() {
            Tile t = getQsTile();
            if (t == null) return;
            Prefs p = new Prefs(this);
            Boolean on = isOn(p);
            // Null and false both map to inactive; no tile here uses the unavailable state.
            t.setState(on == null ? Tile.STATE_INACTIVE
                    : (on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE));
            // setSubtitle exists only from API 29, so older devices get the state alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) t.setSubtitle(sub(p));
            t.updateTile();
        }

        /** Send the app there. A tab name goes in the "openTab" extra;
         *  anything else goes in the "qs" extra. */
        void openApp(String action) {
            // NEW_TASK is needed because a service, not an activity, starts MainActivity.
            // CLEAR_TOP delivers the intent to a running MainActivity and closes any activities
            // above it.
            Intent it = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // For example, "tab:calls" puts "calls" in openTab, while "archive" goes into qs
            // unchanged.
            if (action.startsWith("tab:")) it.putExtra(
                    "openTab", action.substring(4));
            else it.putExtra("qs", action);
            try {
                // From API 34 a PendingIntent is passed. Using action.hashCode as the request code
                // gives each action its own PendingIntent, so FLAG_UPDATE_CURRENT refreshes the
                // extras of that one without overwriting another action's.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(
                        PendingIntent.getActivity(this,
                                action.hashCode(), it,
                                PendingIntent.FLAG_IMMUTABLE
                                        | PendingIntent.FLAG_UPDATE_CURRENT));
                else startActivityAndCollapse(it);
            } catch (Exception ignored) {
                // A tile must never crash from a tap.
            }
        }

        void log(Prefs p, String msg) {
            // The suffix marks the entry in the log as coming from a tile.
            p.addLog(msg + " (Quick Settings)");
        }
    }

    /** Auto-reply to contacts. */
    public static class AutoReply extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.enabled(); }

        @Override
        String tap(Prefs p) {
            // Notification access missing: nothing can turn this on.
            if (!p.enabled() && !notifAccess(this))
                return "tab:replies";
            p.setEnabled(!p.enabled());
            // The message reads the value after the toggle, so it always matches the new state;
            // the other tiles follow the same order.
            log(p, p.enabled() ? "\uD83D\uDCAC Auto-reply to contacts turned on"
                               : "\u23F8\uFE0F Auto-reply to contacts turned off");
            return null;
        }
    }

    /**
     * Driving mode. Can always be switched off, but only switched on
     * once its permissions are granted and a car is chosen.
     */
    public static class DrivingMode extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.driveOn(); }

        @Override
        String sub(Prefs p) {
            // Shows three states: "Off", on and currently driving, or on but waiting for a car.
            if (!p.driveOn()) return "Off";
            return p.driveActive() ? "Driving now" : "On \u00b7 waiting for car";
        }

        @Override
        String tap(Prefs p) {
            if (!p.driveOn()) {
                // Missing permissions or an empty car list each send the user to the Replies tab
                // without changing the setting.
                if (Driving.neededPermissions(this).length > 0
                        || p.driveCars().isEmpty()) return "tab:replies";
            }
            p.setDriveOn(!p.driveOn());
            // Switching on checks right away instead of waiting for the next trigger; switching
            // off removes the notification.
            if (p.driveOn()) Driving.checkNow(this);
            else Driving.cancelNotification(this);
            log(p, p.driveOn() ? "\uD83D\uDE97 Driving mode turned on"
                               : "\u23F8\uFE0F Driving mode turned off");
            return null;
        }
    }

    /** Vacation mode. */
    public static class Vacation extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.vacationOn(); }

        @Override
        String tap(Prefs p) {
            p.setVacationOn(!p.vacationOn());
            log(p, p.vacationOn()
                    ? "\uD83C\uDFD6\uFE0F Vacation mode turned on"
                    : "\u23F8\uFE0F Vacation mode turned off");
            return null;
        }
    }

    /** Private inbox. */
    public static class PrivateInbox extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.privateOn(); }

        @Override
        String tap(Prefs p) {
            p.setPrivateOn(!p.privateOn());
            log(p, p.privateOn()
                    ? "\uD83D\uDD12 Private inbox turned on"
                    : "\u23F8\uFE0F Private inbox turned off");
            return null;
        }
    }

    /** Screen callers not in contacts. */
    public static class Strangers extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.strangerOn(); }

        @Override
        String sub(Prefs p) {
            if (!p.strangerOn()) return "Off";
            // When on, the subtitle follows strangerBlock rather than just "On".
            return p.strangerBlock() ? "Blocking" : "To voicemail";
        }

        @Override
        String tap(Prefs p) {
            // Call blocker not active: open the Calls tab instead.
            if (!p.strangerOn() && !CallBlocker.isActive(this)) return "tab:calls";
            p.setStrangerOn(!p.strangerOn());
            log(p, p.strangerOn()
                    ? "\uD83D\uDC64 Screening callers not in contacts turned on"
                    : "\u23F8\uFE0F Screening callers not in contacts turned off");
            return null;
        }
    }

    /** Spoofed-call protection. */
    public static class Spoofed extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.spoofOn(); }

        @Override
        String tap(Prefs p) {
            // Same gate as Strangers: turning on needs an active call blocker, otherwise the Calls
            // tab opens.
            if (!p.spoofOn() && !CallBlocker.isActive(this))
                return "tab:calls";
            p.setSpoofOn(!p.spoofOn());
            log(p, p.spoofOn()
                    ? "\uD83C\uDFAD Spoofed-call protection turned on"
                    : "\u23F8\uFE0F Spoofed-call protection turned off");
            return null;
        }
    }

    /** Block calls. */
    public static class BlockedCalls extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.blockCallsOn(); }

        @Override
        String tap(Prefs p) {
            // No permission check here.
            p.setBlockCallsOn(!p.blockCallsOn());
            // Runs after the toggle in both directions, so the contact-level flags follow the new
            // value.
            ContactFlags.syncAll(this, p);
            log(p, p.blockCallsOn()
                    ? "\uD83D\uDCF5 Block calls turned on"
                    : "\u23F8\uFE0F Block calls turned off");
            return null;
        }
    }

    /** Pause everything for an hour, or resume right away. */
    public static class PauseAll extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.paused(); }

        @Override
        String sub(Prefs p) {
            // For example, a pause started at 14:00 ends at 15:00, and the subtitle reads "until
            // 3:00 PM".
            return p.paused() ? until(p.pauseUntil()) : "1 hour";
        }

        @Override
        String tap(Prefs p) {
            if (p.paused()) {
                // A tap while paused resumes instead of extending; resuming stores 0 as the end
                // time.
                p.setPauseUntil(0);
                log(p, "\u25B6\uFE0F Auto Reply resumed");
            } else {
                // 3,600,000 ms is 60 × 60 × 1000, one hour from the tap.
                p.setPauseUntil(System.currentTimeMillis() + 3_600_000L);
                log(p, "\u23F8 Paused everything for 1 hour ("
                        + until(p.pauseUntil()) + ")");
            }
            return null;
        }
    }

    /** Let every new number ring through for an hour, then screen
     *  again. */
    public static class LetRing extends Base {
        @Override
        Boolean isOn(Prefs p) { return p.letRing(); }

        @Override
        String sub(Prefs p) {
            return p.letRing() ? until(p.letRingUntil()) : "Off \u00b7 1 hour";
        }

        @Override
        String tap(Prefs p) {
            if (p.letRing()) {
                p.setLetRingUntil(0);
                log(p, "\uD83D\uDCDE Call screening back on for new numbers");
            } else {
                // Also one hour; a second tap while active ends it early instead of extending it.
                p.setLetRingUntil(System.currentTimeMillis() + 3_600_000L);
                log(p, "\uD83D\uDCDE Letting new numbers ring for 1 hour ("
                        + until(p.letRingUntil()) + ")");
            }
            return null;
        }
    }

    /** Open the app to run the archive now. */
    public static class ArchivePrivate extends Base {
        @Override
        Boolean isOn(Prefs p) { return null; }

        @Override
        String sub(Prefs p) { return "Run now"; }

        @Override
        String tap(Prefs p) { return "archive"; }
    }

    /** Open the app to look up the last unknown caller. */
    public static class LookUpLast extends Base {
        @Override
        Boolean isOn(Prefs p) { return null; }

        @Override
        String sub(Prefs p) { return "Last unknown caller"; }

        @Override
        String tap(Prefs p) { return "lookUpLast"; }
    }

    /** Open the event log. */
    public static class EventLogTile extends Base {
        @Override
        Boolean isOn(Prefs p) { return null; }

        @Override
        String sub(Prefs p) { return "Open"; }

        @Override
        String tap(Prefs p) { return "eventLog"; }
    }

    /** Cycles normal, vacation, paused for an hour, back to normal. */
    public static class Master extends Base {
        /**
         * Active whenever not paused, so both normal and vacation draw as on.
         */
        @Override
        Boolean isOn(Prefs p) { return !p.paused(); }

        @Override
        String sub(Prefs p) {
            // A pause takes priority over vacation in the subtitle.
            if (p.paused()) return "Paused " + until(p.pauseUntil());
            return p.vacationOn() ? "Vacation" : "Normal";
        }

        @Override
        String tap(Prefs p) {
            if (p.paused()) {
                p.setPauseUntil(0);
                // Clears vacation too, so a pause started while vacation was on still ends in
                // normal.
                if (p.vacationOn()) p.setVacationOn(false);
                log(p, "\u25B6\uFE0F Auto Reply back to normal");
            } else {
                // Vacation on: move on to pausing everything for an hour.
                if (p.vacationOn()) {
                    p.setVacationOn(false);
                    p.setPauseUntil(System.currentTimeMillis() + 3_600_000L);
                    log(p, "\u23F8 Paused everything for 1 hour ("
                            + until(p.pauseUntil()) + ")");
                } else {
                    p.setVacationOn(true);
                    log(p, "\uD83C\uDFD6\uFE0F Vacation mode turned on");
                }
            }
            return null;
        }
    }
}
