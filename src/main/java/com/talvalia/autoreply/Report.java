/*
 * Shows a menu for reporting a phone-number sender: forward the text by SMS to 7726, or open the
 * FTC or FCC complaint page. show builds parallel label and action lists so the tapped row runs
 * its matching Runnable. Each action goes through go, which copies the prepared details to the
 * clipboard when given, logs the report to EventLog and starts the activity.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class Report {

    private Report() {}

    /**
     * The report destinations for a number, as a menu: forward the text to 7726, or open
     * the FTC or FCC complaint page with the number, date/time and message copied to the
     * clipboard first (paste it into the form).
     */
    public static void show(Activity a, String number, String body, long ts) {
        // Any value containing "@" is treated as an email and refused.
        if (number == null || number.contains("@")) {       // emails have no dial destination
            Toast.makeText(a, "Only phone numbers can be reported", Toast.LENGTH_SHORT).show();
            return;
        }
        // Locale.US keeps month names and AM/PM in English on any device; a ts of zero or less
        // falls back to the current time.
        String stamp = new java.text.SimpleDateFormat("MMM d, yyyy 'at' h:mm a",
            java.util.Locale.US).format(new java.util.Date(ts > 0 ? ts : System.currentTimeMillis()));
        // Paste-ready details for the complaint forms: the number, the date/time and the message.
        String info = "Number: " + number + "\nDate and time: " + stamp
            + (body == null || body.trim().isEmpty() ? "" : "\nMessage: " + body.trim());
        // labels and actions must stay in step, because the dialog's index w picks actions.get(w).
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        // The forward option appears only when there is text to forward; the rows below then shift
        // up, and the parallel lists keep them matched.
        if (body != null && !body.trim().isEmpty()) {
            labels.add("Forward the text to 7726 (SPAM)\nFree — your carrier uses it to block the sender. "
                + "If they text back asking for the number, reply with " + number);
            actions.add(() -> {
                // ACTION_SENDTO with an smsto: URI opens a messaging app with the body prefilled,
                // so the user still sends it.
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:7726"))
                    .putExtra("sms_body", body.trim());     // the spam message itself
                // info is null here, so nothing is copied for this option.
                go(a, sms, number, "7726 (SPAM)", null);
            });
        }
        labels.add("Report to the FTC (Do Not Call)\nNumber, date and time copied — paste them into the form");
        // Both web options pass info, so the details are on the clipboard before the page opens.
        actions.add(() -> go(a, web("https://www.donotcall.gov/"), number, "the FTC", info));
        labels.add("Report to the FCC\nFor spoofed caller ID and robocalls — details copied");
        actions.add(() -> go(a, web("https://consumercomplaints.fcc.gov/"), number, "the FCC", info));
        new AlertDialog.Builder(a)
            .setTitle("🚩 Report " + number)
            .setItems(labels.toArray(new String[0]),
                (d, w) -> actions.get(w).run())
            .setNegativeButton("Close", null)
            .show();
    }

    private static Intent web(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Put the report details on the clipboard, then open the destination. */
    private static void go(Activity a, Intent intent, String number, String dest, String info) {
        // With null info, the clipboard and the toast are both skipped.
        if (info != null) {
            android.content.ClipboardManager cm =
                a.getSystemService(android.content.ClipboardManager.class);
            if (cm != null) cm.setPrimaryClip(
                android.content.ClipData.newPlainText("report", info));
            Toast.makeText(a, "Details copied — paste them into the form",
                Toast.LENGTH_LONG).show();
        }
        // The log entry is written before startActivity, so it is kept even if opening fails.
        EventLog.add(a, "🚩 Reporting " + number + " to " + dest);
        // Any exception, such as no app able to handle the intent, gives a toast instead of a
        // crash.
        try { AppLock.internalNav = true; a.startActivity(intent); }
        catch (Exception e) { Toast.makeText(a, "Couldn't open that", Toast.LENGTH_SHORT).show(); }
    }
}
