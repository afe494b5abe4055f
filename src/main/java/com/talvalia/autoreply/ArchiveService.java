/*
 * Screen automation in the messaging app, as an accessibility service. Requests (archive a private
 * contact's chat; archive, delete or block an unknown sender's; delete a vanished chat) are queued
 * and worked one at a time while the service is connected; while it is off they are refused with
 * the reason, which the caller logs. One job opens the messaging app's conversation list under a
 * cover picture, long-presses the sender's row, presses the button that names the action (then the
 * confirm, ticking Report spam when asked), goes back and removes the cover, waiting between steps
 * as the archiving speed says. The service also archives the private chats on unlock, and again
 * when the user leaves a private contact's chat.
 */
package com.talvalia.autoreply;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ArchiveService extends AccessibilityService {

    private static final String OFF = "screen automation is off (Settings tab → Setup checklist)";
    // The wait between steps for each archiving speed, Careful to Fastest.
    private static final long[] STEP_MS = {1500, 800, 400, 200};

    /** One request: who, and archive / delete / spam (block + report) / block. */
    private static final class Job {
        final String who, number, action;
        final boolean isPrivate;
        Job(String who, String number, String action, boolean isPrivate) {
            this.who = who; this.number = number; this.action = action; this.isPrivate = isPrivate;
        }
    }

    private static ArchiveService instance;
    private static final Deque<Job> QUEUE = new ArrayDeque<>();

    private Handler handler;
    private boolean working;
    private ImageView cover;
    /** The private contact whose chat is open in the messaging app, and whether I replied there. */
    private String inChat;
    private boolean replied;

    /** The service is connected now. */
    public static boolean isOn() {
        return instance != null;
    }

    /** Archive a private contact's chat. */
    public static String request(Context c, String sender) {
        return queue(new Job(sender, null, "archive", true));
    }

    /** A text from a number not in contacts: what the Unknown tab's "Then" choice says. */
    public static String request(Context c, String sender, boolean unknown, String body) {
        Prefs p = new Prefs(c);
        String action = p.spamUnknown() ? (p.reportSpam() ? "spam" : "block")
                : p.deleteUnknown() ? "delete" : "archive";
        return queue(new Job(sender, null, action, !unknown));
    }

    /** archive, delete or spam (block and report), for the spam filters and the shield. */
    public static String requestAction(Context c, String sender, String action, String body) {
        return queue(new Job(sender, null, action, false));
    }

    /** Delete a contact's chat (their vanishing messages ran out); null when not taken. */
    public static String requestVanishDelete(Context c, String contact, String number) {
        if (!isOn()) return null;
        return queue(new Job(contact, number, "delete", true));
    }

    /** The private contacts' chats, now (the Private tab's test button and the "archive" tile). */
    static String archivePrivate(Context c) {
        return archivePrivate(c, true);
    }

    private static String archivePrivate(Context c, boolean all) {
        if (!License.allowed(c)) return "free trial ended";
        if (!isOn()) return OFF;
        List<String[]> people = new Prefs(c).privateContacts();
        if (people.isEmpty()) return "no private contacts to archive";
        Set<String> showing = all ? null : instance.rowsShowing();
        int n = 0;
        for (String[] p : people) {
            if (showing != null && !showing.contains(p[0].trim().toLowerCase(Locale.ROOT))) continue;
            queue(new Job(p[0], p[1], "archive", true));
            n++;
        }
        return "archiving " + n + " private chat" + (n == 1 ? "" : "s");
    }

    /** Unlock (from ReplyService): archive the private chats when that is on. */
    public static void onScreenEvent(Context c, String action) {
        // Only the unlock: with the screen on but locked, nothing in the app can be reached.
        if (!Intent.ACTION_USER_PRESENT.equals(action)) return;
        Prefs p = new Prefs(c);
        if (!p.autoArchiveOn() || !License.allowed(c) || !isOn()) return;
        p.addLog("🗄️ Unlocked — " + archivePrivate(c, p.autoArchiveAll()));
        p.setLastAutoArchive(System.currentTimeMillis());
    }

    private static String queue(Job job) {
        if (!isOn()) return OFF;
        synchronized (QUEUE) { QUEUE.add(job); }
        instance.handler.post(instance::next);
        return "archive".equals(job.action) ? "archiving" : "delete".equals(job.action) ? "deleting"
                : "spam".equals(job.action) ? "blocking and reporting spam" : "blocking";
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        new Prefs(this).addLog("🤖 Screen automation connected");
        handler.post(this::next);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        synchronized (QUEUE) { QUEUE.clear(); }
        return super.onUnbind(intent);
    }

    @Override
    public void onInterrupt() {}

    // ---------- the work, one job at a time ----------

    private long step() {
        return STEP_MS[new Prefs(this).archiveSpeed()];
    }

    private void next() {
        if (working) return;
        Job job;
        synchronized (QUEUE) { job = QUEUE.poll(); }
        if (job == null) return;
        working = true;
        showCover();
        String pkg = messagingApp();
        Intent open = pkg == null ? null : getPackageManager().getLaunchIntentForPackage(pkg);
        if (open == null) {
            finish(job, "no messaging app found");
            return;
        }
        startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        handler.postDelayed(() -> pressRow(job), step());
    }

    private void pressRow(Job job) {
        AccessibilityNodeInfo row = find(getRootInActiveWindow(), job.who, true);
        if (row == null && job.number != null) row = find(getRootInActiveWindow(), job.number, true);
        if (row == null) {
            finish(job, "their chat isn't in the list");
            return;
        }
        row.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK);
        handler.postDelayed(() -> pressAction(job), step());
    }

    private void pressAction(Job job) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        new Prefs(this).setLastButtonsSeen(String.join(", ", buttons(root)));
        String word = "archive".equals(job.action) ? "Archive" : "delete".equals(job.action) ? "Delete" : "Block";
        AccessibilityNodeInfo button = find(root, word, false);
        if (button == null) {
            finish(job, "no " + word + " button");
            return;
        }
        button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        if ("archive".equals(job.action)) {
            handler.postDelayed(() -> done(job), step());
        } else {
            handler.postDelayed(() -> confirm(job, word), step());
        }
    }

    /** The confirm dialog after Delete or Block; Report spam is ticked for "spam". */
    private void confirm(Job job, String word) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo report = find(root, "Report spam", false);
        if (report != null && report.isChecked() != "spam".equals(job.action)) {
            report.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        AccessibilityNodeInfo ok = find(root, word, false);
        if (ok == null) ok = find(root, "OK", false);
        if (ok == null) {
            finish(job, "no confirm button");
            return;
        }
        ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        handler.postDelayed(() -> done(job), step());
    }

    private void done(Job job) {
        if (job.isPrivate && "archive".equals(job.action)) Stats.bump(this, "archived");
        finish(job, "archive".equals(job.action) ? "archived" : "delete".equals(job.action) ? "deleted"
                : "spam".equals(job.action) ? "blocked and reported as spam" : "blocked");
    }

    private void finish(Job job, String result) {
        performGlobalAction(GLOBAL_ACTION_BACK);
        hideCover();
        new Prefs(this).addLog("🗄️ Screen automation: "
                + (job.isPrivate ? "a private contact's chat" : job.who) + " — " + result);
        working = false;
        handler.postDelayed(this::next, step());
    }

    // ---------- the cover ----------

    private void showCover() {
        try {
            Bitmap pic = CoverPicture.load(this);
            cover = new ImageView(this);
            if (pic != null) cover.setImageBitmap(pic); else cover.setImageResource(R.drawable.cover_dragon);
            cover.setScaleType(new Prefs(this).coverFill() ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
            cover.setBackgroundColor(0xFF000000);
            getSystemService(WindowManager.class).addView(cover, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.OPAQUE));
        } catch (Exception e) {
            // No cover is no reason not to work.
            cover = null;
        }
    }

    private void hideCover() {
        if (cover == null) return;
        try { getSystemService(WindowManager.class).removeView(cover); } catch (Exception ignored) {}
        cover = null;
    }

    // ---------- reading the screen ----------

    private String messagingApp() {
        for (String pkg : ReplyService.MESSAGING_APPS) {
            if (getPackageManager().getLaunchIntentForPackage(pkg) != null) return pkg;
        }
        return null;
    }

    /** The first node whose text or description names this; for a row, the pressable one around it. */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, String name, boolean row) {
        if (node == null || name == null) return null;
        if (names(node, name)) {
            AccessibilityNodeInfo n = node;
            if (row) while (n != null && !n.isLongClickable()) n = n.getParent();
            return n == null ? node : n;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo hit = find(node.getChild(i), name, row);
            if (hit != null) return hit;
        }
        return null;
    }

    private static boolean names(AccessibilityNodeInfo node, String name) {
        String want = name.trim().toLowerCase(Locale.ROOT);
        CharSequence t = node.getText(), d = node.getContentDescription();
        return (t != null && t.toString().trim().toLowerCase(Locale.ROOT).equals(want))
                || (d != null && d.toString().trim().toLowerCase(Locale.ROOT).equals(want));
    }

    /** The labels of the buttons on screen. */
    private static List<String> buttons(AccessibilityNodeInfo node) {
        List<String> out = new ArrayList<>();
        if (node == null) return out;
        if (node.isClickable() && !node.isLongClickable()) {
            CharSequence label = node.getText() != null ? node.getText() : node.getContentDescription();
            if (label != null) out.add(label.toString());
        }
        for (int i = 0; i < node.getChildCount(); i++) out.addAll(buttons(node.getChild(i)));
        return out;
    }

    /** The names on the conversation rows shown now, lower-cased. */
    private Set<String> rowsShowing() {
        Set<String> out = new LinkedHashSet<>();
        collectRows(getRootInActiveWindow(), out);
        return out;
    }

    private static void collectRows(AccessibilityNodeInfo node, Set<String> out) {
        if (node == null) return;
        if (node.getText() != null) out.add(node.getText().toString().trim().toLowerCase(Locale.ROOT));
        for (int i = 0; i < node.getChildCount(); i++) collectRows(node.getChild(i), out);
    }

    private static boolean hasEditor(AccessibilityNodeInfo node) {
        if (node == null) return false;
        if (node.isEditable()) return true;
        for (int i = 0; i < node.getChildCount(); i++) if (hasEditor(node.getChild(i))) return true;
        return false;
    }

    // ---------- re-archive on leaving a private chat ----------

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (working || e == null || e.getPackageName() == null
                || !ReplyService.MESSAGING_APPS.contains(e.getPackageName().toString())) return;
        if (e.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && inChat != null) {
            // Tapping Send in the open chat counts as replying.
            for (CharSequence t : e.getText()) if ("send".equalsIgnoreCase(t.toString().trim())) replied = true;
            if (e.getContentDescription() != null
                    && "send".equalsIgnoreCase(e.getContentDescription().toString().trim())) replied = true;
            return;
        }
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // A conversation is open when the screen has a message box and names a private contact.
        String open = null;
        if (hasEditor(root)) {
            for (String[] p : new Prefs(this).privateContacts()) {
                if (find(root, p[0], false) != null) { open = p[0]; break; }
            }
        }
        if (inChat != null && !inChat.equals(open)) {
            Prefs p = new Prefs(this);
            if (p.leaveArchiveOn() && License.allowed(this) && (p.leaveArchiveAlways() || replied)) {
                p.addLog("🗄️ Left a private contact's chat — " + request(this, inChat));
            }
        }
        if (open != null && !open.equals(inChat)) replied = false;
        inChat = open;
    }
}
