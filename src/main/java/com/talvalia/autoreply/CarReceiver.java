/*
 * Receives Bluetooth and driving-control broadcasts and only updates driving state through
 * Driving; it never sends messages. Pause, resume and Bluetooth switched off are handled without a
 * device, while connect and disconnect take the device from the intent and pass its address, plus
 * its name on connect, to Driving. Any exception is written to the Prefs log instead of escaping
 * the receiver.
 */
package com.talvalia.autoreply;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Bluetooth listener for Driving Mode. It does NOT reply to messages — it just
 * tracks whether a car/driving Bluetooth device is connected. Handles
 * Bluetooth connect/disconnect (ACL_CONNECTED / ACL_DISCONNECTED), Bluetooth
 * being turned off, and the driving pause / resume actions.
 */
public class CarReceiver extends BroadcastReceiver {

    /**
     * Custom actions handled by this receiver to pause or resume driving mode.
     */
    public static final String ACTION_PAUSE  = "com.talvalia.autoreply.DRIVE_PAUSE";
    public static final String ACTION_RESUME = "com.talvalia.autoreply.DRIVE_RESUME";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        try {
            switch (action) {
                case ACTION_PAUSE:  Driving.pause(context, true);  return;
                case ACTION_RESUME: Driving.pause(context, false); return;
                // Only the STATE_OFF transition resets driving; other state changes are ignored,
                // with -1 as the default when the extra is missing.
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Bluetooth itself was turned off — clear any driving state.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                            == BluetoothAdapter.STATE_OFF) {
                        Driving.reset(context);
                    }
                    return;
            }

            BluetoothDevice device;
            // API level 33 and above uses the typed getParcelableExtra; older releases use the
            // untyped form with a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice.class);
            } else {
                device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            if (device == null) return;
            String mac = device.getAddress();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                String name = null;
                // Reading the name can throw SecurityException when Bluetooth permission is
                // missing; the name then stays null and the connection is still reported by
                // address.
                try { name = device.getName(); } catch (SecurityException ignored) {}
                Driving.onConnected(context, mac, name);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Driving.onDisconnected(context, mac);
            }
        } catch (Exception e) {
            new Prefs(context).addLog("\uD83D\uDE97 Driving mode error: " + e.getMessage());
        }
    }
}
