package com.talvalia.autoreply;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

public class ArchiveService extends AccessibilityService {
    private static ArchiveService instance;
    public static boolean isOn() { return instance != null; }
    public static String request(Context c, String sender) { return "screen automation is off"; }
    public static String request(Context c, String sender, boolean unknown, String body) { return "screen automation is off"; }
    public static String requestAction(Context c, String sender, String action, String body) { return "screen automation is off"; }
    public static String requestVanishDelete(Context c, String contact, String number) { return null; }
    public static void onScreenEvent(Context c, String action) {}
    static String archivePrivate(Context c) { return "screen automation is off"; }
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}
}
