/*
 * Tracks a driving trip from Bluetooth connections to the cars the user has selected. onConnected
 * records the trip in Prefs, while onDisconnected, reset and the "Not this trip" pause change or
 * end it. An ongoing notification mirrors the trip state. Because connect and disconnect
 * broadcasts can be missed, confirmActive and checkNow ask the adapter directly via isConnected,
 * which has three results: 1 connected, 0 not connected, -1 unknown. Only a definite 0 ends a
 * trip.
 */
package com.talvalia.autoreply;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Driving mode: when one of the selected cars' Bluetooth connects, driving
 * mode switches on for that trip — replies get the driving message — until
 * you say "Not this trip" (a notification action) or the car disconnects.
 *
 *  - Trip state lives in Prefs; [confirmActive] and [checkNow] recover from
 *    a missed disconnect broadcast.
 *  - Bonded-device listing needs BLUETOOTH_CONNECT (API 31+). When ungranted
 *    we return an empty list, and connection checks report -1.
 */
public class Driving {

    private static final String CHANNEL = "driving";
    private static final int NOTIF_ID = 4242;

    /** BLUETOOTH_CONNECT granted (or N/A pre-12). */
    public static boolean canUseBluetooth(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lists only permissions still ungranted: Bluetooth connect from API 31 and notification
     * posting from API 33. It returns an empty array when nothing is needed.
     */
    public static String[] neededPermissions(Context c) {
        List<String> p = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !canUseBluetooth(c)) p.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
            p.add(android.Manifest.permission.POST_NOTIFICATIONS);
        return p.toArray(new String[0]);
    }

    private static BluetoothAdapter adapter(Context c) {
        BluetoothManager bm = c.getSystemService(BluetoothManager.class);
        return bm == null ? null : bm.getAdapter();
    }

    /** "name", "address" for every bonded device — or empty without permission. */
    public static List<String[]> pairedDevices(Context c) {
        List<String[]> out = new ArrayList<>();
        BluetoothAdapter a = adapter(c);
        if (a == null || !canUseBluetooth(c)) return out;
        try {
            for (BluetoothDevice d : a.getBondedDevices()) {
                String n = d.getName();
                // Unnamed devices show their address as the name, so the sort below always has a
                // non-null key.
                out.add(new String[]{n == null || n.isEmpty() ? d.getAddress() : n, d.getAddress()});
            }
        } catch (SecurityException ignored) {}
        // Sorted case-insensitively by display name for the picker.
        out.sort((x, y) -> x[0].compareToIgnoreCase(y[0]));
        return out;
    }

    /** Is this device currently connected? 0 when Bluetooth is off; -1 = couldn't
     *  ask (no adapter / no permission / hidden API blocked). */
    public static int isConnected(Context c, String address) {
        BluetoothAdapter a = adapter(c);
        if (a == null || !canUseBluetooth(c)) return -1;
        try {
            if (!a.isEnabled()) return 0;
            BluetoothDevice d = a.getRemoteDevice(address);
            // BluetoothDevice.isConnected is looked up by reflection; if the lookup or call fails,
            // the catch returns -1 rather than 0.
            java.lang.reflect.Method m = BluetoothDevice.class.getMethod("isConnected");
            return Boolean.TRUE.equals(m.invoke(d)) ? 1 : 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** A selected car connected — start driving replies for this trip. */
    public static void onConnected(Context c, String address, String name) {
        Prefs p = new Prefs(c);
        if (!p.isDriveCar(address)) return;                       // not a selected car
        // A repeated connect broadcast for the car already on its trip is ignored, so the trip's
        // start time is kept.
        if (address.equalsIgnoreCase(p.driveConnected())) return; // still connected; one trip
        // The trip is recorded even when driving mode is off, so the notification and log only
        // appear if the mode is turned on mid-trip.
        p.setDriveTrip(address, carName(p, address, name), System.currentTimeMillis());
        if (p.driveOn()) {
            p.addLog("🚗 Connected to " + p.driveConnectedName() + " — driving replies on");
            showNotification(c);
        }
    }

    /** A car disconnected — end driving replies (if that was our trip). */
    public static void onDisconnected(Context c, String address) {
        Prefs p = new Prefs(c);
        // A disconnect from any other device, or with no trip running, changes nothing.
        if (!p.driveConnectedNow() || !p.driveConnected().equalsIgnoreCase(address)) return;
        String name = p.driveConnectedName();
        p.setDriveTrip("", "", 0);
        cancelNotification(c);
        if (p.driveOn()) p.addLog("🚗 Disconnected from " + name + " — driving replies off");
    }

    /** Ends the current trip, if any, without logging. */
    public static void reset(Context c) {
        Prefs p = new Prefs(c);
        if (p.driveConnectedNow()) {
            p.setDriveTrip("", "", 0);
            cancelNotification(c);
        }
    }

    /**
     * A disconnect broadcast can be missed. Before driving replies apply, ask
     * Android whether the car is really connected, and end the trip (with a
     * log line) if it isn't. Returns whether driving replies should apply.
     */
    public static boolean confirmActive(Context c, Prefs p) {
        if (!p.driveActive()) return false;
        // An unknown answer (-1) keeps driving replies on; only a definite "not connected" ends
        // the trip.
        if (isConnected(c, p.driveConnected()) == 0) {
            p.addLog("🚗 " + p.driveConnectedName()
                    + " isn't connected any more — driving replies off");
            reset(c);
            return false;
        }
        return true;
    }

    /**
     * Reconciliation for missed broadcasts: if a trip is in progress but the
     * car isn't actually connected (or is no longer selected), end it; if no
     * trip is in progress and a selected car IS connected, start the trip.
     */
    public static void checkNow(Context c) {
        Prefs p = new Prefs(c);
        if (p.driveConnectedNow()) {
            // The trip also ends if its car has been removed from the selected list since it
            // connected.
            if (isConnected(c, p.driveConnected()) == 0 || !p.isDriveCar(p.driveConnected()))
                reset(c);
            return;
        }
        // Each entry is {name, address}; the first selected car found connected starts the trip
        // and the rest are not checked.
        for (String[] dev : p.driveCars()) {
            if (isConnected(c, dev[1]) == 1) {
                onConnected(c, dev[1], dev[0]);
                break;
            }
        }
    }

    /**
     * "Not this trip" (and resume): pauses driving replies for the current
     * trip without ending it, logs the change and refreshes the notification.
     */
    public static void pause(Context c, boolean paused) {
        Prefs p = new Prefs(c);
        // With no trip running there is nothing to pause, so the call does nothing.
        if (!p.driveConnectedNow()) return;
        p.setDrivePaused(paused);
        p.addLog(paused ? "🚗 Driving replies paused for this trip"
                : "🚗 Driving replies back on");
        showNotification(c);
    }

    private static String carName(Prefs p, String address, String fallback) {
        for (String[] dev : p.driveCars())
            if (dev[1].equalsIgnoreCase(address)) return dev[0];
        // A name saved in the car list wins over the broadcast's name, which in turn wins over
        // "your car".
        return fallback == null || fallback.isEmpty() ? "your car" : fallback;
    }

    // --- notification ---

    public static void showNotification(Context c) {
        Prefs p = new Prefs(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // If driving mode is off or no trip is running, any showing notification is removed
        // instead.
        if (!p.driveOn() || !p.driveConnectedNow()) { nm.cancel(NOTIF_ID); return; }
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "Driving mode", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shows while Driving mode is replying for you, with a Not this trip button");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        boolean paused = p.drivePaused();
        // Pause and resume use different request codes and actions, so the button's PendingIntent
        // matches the current state.
        PendingIntent action = PendingIntent.getBroadcast(c, paused ? 2 : 1,
                new Intent(c, CarReceiver.class)
                        .setAction(paused ? "com.talvalia.autoreply.DRIVE_RESUME" : "com.talvalia.autoreply.DRIVE_PAUSE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(c, 3,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(paused ? "🚗 Driving replies paused"
                        : "🚗 Driving mode on")
                .setContentText(paused
                        ? "Paused until " + p.driveConnectedName() + " disconnects"
                        : "Texts get your driving reply while connected to " + p.driveConnectedName())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null,
                        paused ? "Turn back on" : "Not this trip", action).build())
                .build();
        try { nm.notify(NOTIF_ID, n); } catch (SecurityException ignored) {}
    }

    public static void cancelNotification(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
    }
}
