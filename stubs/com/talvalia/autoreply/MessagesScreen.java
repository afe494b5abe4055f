/*
 * Stand-in for the Messages app's screen as ArchiveService sees it, written from the service's own
 * reading of it: accessibility nodes for the conversation list (a long-pressable row per chat),
 * the Archive / Delete / Block buttons that a long press brings up, Delete's confirm, and Block's
 * dialog with its Report spam box; and an open conversation (its name, a message box and Send).
 * It adds a launcher entry for Messages so the service can open it, answers each press as Messages
 * would, and records what was archived, deleted, blocked and reported.
 */
package com.talvalia.autoreply;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MessagesScreen {
    final List<String> chats;
    final List<String> archived = new ArrayList<>(), deleted = new ArrayList<>(),
            blocked = new ArrayList<>(), reported = new ArrayList<>();
    private final ArchiveService service;
    /** The long-pressed chat, the dialog up ("delete" / "block"), Report spam's tick, the open chat. */
    private String selected, dialog, open;
    private boolean report = true;

    MessagesScreen(ArchiveService service, String... chats) {
        this.service = service;
        this.chats = new ArrayList<>(Arrays.asList(chats));
        ComponentName list = new ComponentName(Messages.PACKAGE, Messages.PACKAGE + ".ConversationList");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(service.getPackageManager()).addIntentFilterForActivity(list, launcher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        show();
    }

    /** The user opens a chat in Messages. */
    void openChat(String name) {
        open = name;
        show();
        windowChanged();
    }

    /** The user taps Send in the open chat. */
    void send() {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        e.setPackageName(Messages.PACKAGE);
        e.getText().add("Send");
        service.onAccessibilityEvent(e);
    }

    /** The user goes back to the list. */
    void leaveChat() {
        open = null;
        show();
        windowChanged();
    }

    private void windowChanged() {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(Messages.PACKAGE);
        service.onAccessibilityEvent(e);
    }

    /** What the service sees now. */
    private void show() {
        AccessibilityNodeInfo root = node(null, null);
        if (open != null) {
            shadowOf(root).addChild(node(open, null));
            AccessibilityNodeInfo box = node(null, null);
            box.setEditable(true);
            shadowOf(root).addChild(box);
            shadowOf(root).addChild(button("Send", () -> {}));
        } else if ("delete".equals(dialog)) {
            shadowOf(root).addChild(node("Delete this conversation?", null));
            shadowOf(root).addChild(button("Cancel", this::close));
            shadowOf(root).addChild(button("Delete", () -> { chats.remove(selected); deleted.add(selected); close(); }));
        } else if ("block".equals(dialog)) {
            shadowOf(root).addChild(node("Block " + selected + "?", null));
            AccessibilityNodeInfo box = button("Report spam", () -> { report = !report; show(); });
            box.setCheckable(true);
            box.setChecked(report);
            shadowOf(root).addChild(box);
            shadowOf(root).addChild(button("Cancel", this::close));
            shadowOf(root).addChild(button("OK", () -> {
                chats.remove(selected);
                blocked.add(selected);
                if (report) reported.add(selected);
                close();
            }));
        } else {
            if (selected != null) {
                // The action bar a long press brings up, buttons named by their descriptions.
                shadowOf(root).addChild(button(null, "Archive", () -> { chats.remove(selected); archived.add(selected); close(); }));
                shadowOf(root).addChild(button(null, "Delete", () -> { dialog = "delete"; show(); }));
                shadowOf(root).addChild(button(null, "Block", () -> { dialog = "block"; show(); }));
            }
            for (String chat : chats) {
                AccessibilityNodeInfo row = node(null, null);
                row.setLongClickable(true);
                row.setClickable(true);
                shadowOf(row).addChild(node(chat, null));
                shadowOf(row).addChild(node("Last message…", null));
                shadowOf(row).setOnPerformActionListener((action, args) -> {
                    if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) { selected = chat; show(); }
                    return true;
                });
                shadowOf(root).addChild(row);
            }
        }
        shadowOf(service).setRootInActiveWindow(root);
    }

    private void close() {
        selected = null;
        dialog = null;
        report = true;
        show();
    }

    private static AccessibilityNodeInfo node(String text, String description) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setContentDescription(description);
        n.setPackageName(Messages.PACKAGE);
        return n;
    }

    private static AccessibilityNodeInfo button(String text, Runnable press) {
        return button(text, null, press);
    }

    private static AccessibilityNodeInfo button(String text, String description, Runnable press) {
        AccessibilityNodeInfo b = node(text, description);
        b.setClickable(true);
        shadowOf(b).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) press.run();
            return true;
        });
        return b;
    }
}
