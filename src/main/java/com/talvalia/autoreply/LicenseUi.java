/*
 * Builds the licence screens for MainActivity in code and rebuilds them whenever the licence state
 * changes. refresh() reads License, shows or hides the paid cards, rebuilds the locked and
 * Settings panels, and updates the trial banner. The unlock dialogs let the user copy or share the
 * Device ID, open the payment page and enter a code, and each success calls activity.refresh()
 * again. A long press on the version line, wired by setup(), opens a PIN dialog held back by
 * License's lockout. That leads to an owner tool that makes codes for other Device IDs and moves
 * this phone between locked, trial and unlocked states. All licence state lives in License, and
 * this class keeps only the activity reference.
 */
package com.talvalia.autoreply;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The unlock/trial screens and the owner tool (long-press the version). */
class LicenseUi {

    /**
     * Host activity, used for resources, view lookup, dialog context, starting intents and the
     * final refresh() after any licence change.
     */
    private final MainActivity activity;

    LicenseUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel. For example,
     * at density 2.75, dp(12) gives round(33.0) = 33 and dp(10) gives round(27.5) = 28.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Must run after the activity has set its content view, because findViewById returns null
     * before then and the listener call would throw.
     */
    void setup() {
        // Owner escape: long-press the version line in About.
        TextView version = activity.findViewById(R.id.aboutVersion);
        version.setOnLongClickListener(v -> {
            ownerPin();
            // Returning true marks the long press as handled, so nothing else reacts to it.
            return true;
        });
    }

    /** Show/hide paid cards + the Settings unlock panel. Returns whether the paid features are allowed. */
    boolean refresh() {
        // allowed gates the paid cards, while License.unlocked picks the wording of the licence
        // box below. So during a trial that is still running the cards show while the box still
        // offers the unlock.
        boolean allowed = License.allowed(activity);
        showTrialBanner();
        int[] cards = {R.id.cardVacation, R.id.cardDrive, R.id.cardKeyword, R.id.cardTemplates, R.id.tplMessage,
                R.id.cardSummary, R.id.cardBackup};
        // Every listed view is toggled together, including the tplMessage field, so locking hides
        // them all in one pass.
        for (int id : cards) {
            activity.findViewById(id).setVisibility(allowed ? View.VISIBLE : View.GONE);
        }
        LinearLayout rl = activity.findViewById(R.id.repliesLocked);
        rl.setVisibility(allowed ? View.GONE : View.VISIBLE);
        // The panel is cleared on every call so repeated refreshes rebuild it instead of stacking
        // duplicate views. The same holds for lockedBox and licenseBox below.
        rl.removeAllViews();
        if (!allowed) {
            rl.addView(title("🔒 More with the full version"));
            rl.addView(text("Driving mode, Vacation mode, Keyword answers and Templates are locked because the free "
                    + "trial has ended. Your auto-reply above keeps working.", 14));
            rl.addView(button("Unlock everything for $10", v -> showUnlock()));
        }
        LinearLayout lockedBox = activity.findViewById(R.id.lockedBox);
        lockedBox.removeAllViews();
        // The upgrade panel is filled only when features are not allowed, so after unlocking it
        // stays empty.
        if (!allowed) fillUnlock(lockedBox);
        LinearLayout box = activity.findViewById(R.id.licenseBox);
        box.removeAllViews();
        box.addView(title(License.unlocked(activity) ? "✅ Full version" : "🔓 Free trial & unlock"));
        if (License.unlocked(activity)) {
            box.addView(text("Unlocked on this phone — thank you for supporting Auto Reply!\n"
                    + "Device ID: " + License.deviceId(activity), 14));
        } else {
            // Picks the plural from the count: left = 1 gives "1 day left" and left = 3 gives "3
            // days left". Zero or a negative count falls through to the ended text.
            int left = License.daysLeft(activity);
            String info = left > 0
                    ? "Free trial: " + left + " day" + (left == 1 ? "" : "s") + " left. "
                    + "Everything works until then.\nAfter that, basic auto-reply stays free; "
                    + "the rest unlocks for $10 (one time)."
                    : "Your 7-day free trial has ended. Basic auto-reply still works. "
                    + "Unlock everything — including the Weekly summary and Backup & restore — for $10 (one time).";
            box.addView(text(info, 14));
            box.addView(text("Device ID: " + License.deviceId(activity), 15));
            box.addView(button("Unlock for $10", v -> showUnlock()));
        }
        return allowed;
    }

    /** The locked feature names, shown on the paywall. */
    private static final String LOCKED_LIST =
            "• 🔒 Private inbox\n"
            + "• ❓ Unknown numbers — History, blocking, opt out\n"
            + "• 📞 Calls — voicemail, blocking, missed-call texts\n"
            + "• ⏰ Scheduled texts\n"
            + "• 🚗 Driving mode, 🏖️ Vacation mode, 🔑 Keyword answers, 📋 Templates\n"
            + "• 🎂 Birthday texts, 🚫 Spam filters, 📊 Weekly summary, 💾 Backup & restore";

    /** Trial banner: countdown in the last days of the trial, lock icon once it has ended. */
    private void showTrialBanner() {
        TextView b = activity.findViewById(R.id.trialBanner);
        // Lets refresh run on a layout that has no banner view.
        if (b == null) return;
        if (License.unlocked(activity)) {
            b.setVisibility(View.GONE);
            return;
        }
        int left = License.daysLeft(activity);
        // For example, left = 5 hides the banner, left = 3 shows an orange "⏳ 3d", and left = 0 or
        // below shows a red lock.
        if (left > 3) { // quiet during the early trial, loud near/after the end
            b.setVisibility(View.GONE);
            return;
        }
        // A new rounded background is built on each call, so the colour set below always matches
        // the current state.
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setCornerRadius(dp(12));
        if (left > 0) {
            b.setText("⏳ " + left + "d");
            b.setContentDescription("Free trial ends in " + left + " days. Tap to unlock for $10");
            pill.setColor(0xFFF57C00); // orange through the trial
        } else {
            b.setText("🔒");
            b.setContentDescription("Free trial has ended. Tap to unlock for $10");
            pill.setColor(0xFFC62828); // red once over
        }
        b.setBackground(pill);
        // Tapping the banner in either state opens the unlock dialog.
        b.setOnClickListener(v -> showUnlock());
        b.setVisibility(View.VISIBLE);
    }

    /** Upgrade panel shown in place of the paid cards once the trial has ended. */
    private void fillUnlock(LinearLayout lockedBox) {
        lockedBox.addView(title("🔒 Your free trial has ended"));
        lockedBox.addView(text("Unlock the full version of Auto Reply for $10 (one time, this phone):", 15));
        lockedBox.addView(text(LOCKED_LIST, 14));
        lockedBox.addView(text("Basic auto-reply to your contacts (Replies tab) keeps working for free.", 13));
        // Adds the same payment steps that the unlock dialog shows.
        addUnlockSteps(lockedBox);
    }

    /** The payment steps (used inside the unlock dialog and under the locked panel). */
    private void addUnlockSteps(LinearLayout box) {
        box.addView(title("How to unlock"));
        box.addView(text(
                "1. Copy your Device ID below.\n"
                + "2. Tap Pay with PayPal (or scan the QR code with another phone) and pay $10. "
                + "Paste your Device ID in the PayPal note.\n"
                + "3. You'll get your unlock code back from Bluefield Software.\n"
                + "4. Tap Enter unlock code and type it in.", 14));
        // Large, monospaced and selectable, so the ID can be read aloud or long-pressed and copied
        // by hand as well as with the Copy button.
        TextView id = text(License.deviceId(activity), 22);
        id.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        id.setGravity(Gravity.CENTER);
        id.setTextIsSelectable(true);
        id.setPadding(0, dp(10), 0, dp(4));
        box.addView(id);
        TextView idCap = text("Your Device ID", 12);
        idCap.setGravity(Gravity.CENTER);
        box.addView(idCap);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        // The ID is read again at click time rather than captured when the view was built.
        row.addView(button("Copy", v -> copy(License.deviceId(activity), "Device ID copied")));
        row.addView(button("Send…", v -> shareId()));
        box.addView(row);
        // The PayPal shortcut:
        Button pay = button("Pay $10 with PayPal", v -> {
            // Copies the ID first so it is already on the clipboard when the payment page opens
            // and the user reaches the note field.
            copy(License.deviceId(activity), "Device ID copied — paste it in the PayPal note");
            // If no app can handle the view intent, startActivity throws, and the toast shows the
            // address instead so the user can open it by hand.
            try {
                activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://www.paypal.com/ncp/payment/YOUR_PAYMENT_ID")));
            } catch (Exception e) {
                android.widget.Toast.makeText(activity,
                        "Couldn't open PayPal: https://www.paypal.com/ncp/payment/YOUR_PAYMENT_ID",
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
        android.graphics.drawable.GradientDrawable payBg = new android.graphics.drawable.GradientDrawable();
        payBg.setColor(0xFF0070BA);
        payBg.setCornerRadius(dp(24));
        pay.setBackground(payBg);
        pay.setTextColor(0xFFFFFFFF);
        pay.setAllCaps(false);
        // The pay button spans the full width with a 10dp gap above it, unlike the borderless
        // buttons in the row.
        LinearLayout.LayoutParams payLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        payLp.topMargin = dp(10);
        box.addView(pay, payLp);
        // QR code that can be scanned on a second phone to reach the same PayPal page.
        android.widget.ImageView qr = new android.widget.ImageView(activity);
        qr.setImageResource(R.drawable.paypal_qr);
        qr.setBackgroundColor(0xFFFFFFFF);
        qr.setAdjustViewBounds(true);
        qr.setContentDescription("PayPal QR code");
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(dp(170), dp(170));
        qrLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrLp.topMargin = dp(12);
        box.addView(qr, qrLp);
        TextView qrCap = text("Scan with another phone to pay with PayPal", 12);
        qrCap.setGravity(Gravity.CENTER);
        box.addView(qrCap);
        // Opens the code dialog, whose success path refreshes the whole activity.
        Button enter = button("Enter unlock code", v -> enterCode());
        enter.setBackgroundResource(R.drawable.big_button);
        enter.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams enterLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        enterLp.topMargin = dp(10);
        box.addView(enter, enterLp);
    }

    /**
     * Wraps the content in a ScrollView because the list, the steps, the QR image and the buttons
     * can be taller than the dialog.
     */
    void showUnlock() {
        LinearLayout box = form();
        box.addView(text("Unlock the full version for $10 (one time, this phone):", 15));
        box.addView(text(LOCKED_LIST, 14));
        addUnlockSteps(box);
        ScrollView sc = new ScrollView(activity);
        sc.addView(box);
        // A null listener on Close just lets the dialog dismiss itself.
        new AlertDialog.Builder(activity)
                .setTitle("Unlock Auto Reply")
                .setView(sc)
                .setNegativeButton("Close", null)
                .show();
    }

    private void enterCode() {
        EditText input = new EditText(activity);
        input.setHint("e.g. 7Q2M-K9XD");
        // Asks the keyboard for capital letters without suggestions, to match the uppercase code
        // format shown in the hint.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout box = form();
        box.addView(input);
        // The Unlock button gets a null listener here and its real one after show(). Replacing the
        // listener stops AlertDialog from closing on every press, so a wrong code leaves the
        // dialog open with an error.
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle("Enter unlock code")
                .setView(box)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", null)
                .create();
        // getButton only returns the button once the dialog is shown, which is why the listener is
        // attached inside the show callback.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (License.enterCode(activity, input.getText().toString())) {
                d.dismiss();
                new AlertDialog.Builder(activity)
                        .setTitle("🔓 Unlocked!")
                        .setMessage("Thank you! Everything in Auto Reply is unlocked on this phone, "
                                + "for good — including future updates.")
                        .setPositiveButton("OK", null)
                        .show();
                // Rebuilds the cards, panels and banner so the unlocked state shows at once.
                activity.refresh();
            } else {
                // Puts the Device ID into the error so the user can check it against the one they
                // sent.
                input.setError("That code doesn't match this phone's Device ID (" + License.deviceId(activity) + ")");
            }
        }));
        d.show();
    }

    private void shareId() {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT,
                        "Auto Reply unlock request — my Device ID is " + License.deviceId(activity));
        // The chooser lets the user pick any app that accepts plain text to send the ID.
        activity.startActivity(android.content.Intent.createChooser(i, "Send your Device ID"));
    }

    /** Long-press version → owner PIN. */
    private void ownerPin() {
        // The lockout is checked before any dialog is built, so while it lasts the long press only
        // shows a toast.
        int lockedFor = License.ownerLockedMinutes(activity);
        if (lockedFor > 0) {
            android.widget.Toast.makeText(activity, "Too many tries. Try again in " + lockedFor + " min.",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        EditText input = new EditText(activity);
        // Number-password input gives a numeric keypad and masks the digits.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("Owner PIN");
        LinearLayout box = form();
        box.addView(input);
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle("Owner")
                .setView(box)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .create();
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (License.checkOwnerPin(activity, input.getText().toString())) {
                d.dismiss();
                ownerTool();
            } else {
                // The lockout is read again after the failed check because that attempt may have
                // started it. Once it is positive, the dialog closes after showing the locked
                // message.
                int locked = License.ownerLockedMinutes(activity);
                // Clears the wrong PIN so the next try starts from an empty field.
                input.setText("");
                input.setError(locked > 0 ? "Too many tries — locked for " + locked + " min" : "Wrong PIN");
                if (locked > 0) d.dismiss();
            }
        }));
        d.show();
    }

    private void ownerTool() {
        LinearLayout box = form();
        box.addView(text("Customer's Device ID:", 14));
        EditText input = new EditText(activity);
        input.setHint("AR-XXXX-XXXX");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.addView(input);
        TextView result = text("", 22);
        result.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        result.setGravity(Gravity.CENTER);
        result.setTextIsSelectable(true);
        result.setPadding(0, dp(12), 0, dp(4));
        box.addView(result);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        // The copy and send buttons read whatever code is shown at click time. They stay hidden
        // until "Make code" has produced one.
        final Button copyBtn = button("Copy code", v ->
                copy(result.getText().toString(), "Unlock code copied"));
        final Button sendBtn = button("Send…", v -> {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_TEXT,
                            "Thanks for buying Auto Reply! Your unlock code is " + result.getText()
                            + "\nOpen Auto Reply → Settings → Unlock → Enter unlock code.");
            activity.startActivity(android.content.Intent.createChooser(i, "Send the unlock code"));
        });
        copyBtn.setVisibility(View.GONE);
        sendBtn.setVisibility(View.GONE);
        row.addView(copyBtn);
        row.addView(sendBtn);
        box.addView(row);
        // "Paste Device ID" pulls a copied Device ID straight from the clipboard.
        box.addView(button("Paste Device ID", v -> {
            ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
            // Does nothing when there is no clipboard service, no clip, or a clip with no items.
            if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) return;
            CharSequence clip = cm.getPrimaryClip().getItemAt(0).coerceToText(activity);
            // Uppercases the clip first, and the dashes are optional. For example, "my id:
            // ar-7f3k-92qd" yields "AR-7F3K-92QD" and "ar7f3k92qd" yields "AR7F3K92QD".
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("AR-?[A-Z0-9]{4}-?[A-Z0-9]{4}")
                    .matcher(clip.toString().toUpperCase());
            // Without a match, take the whole clip text.
            input.setText(m.find() ? m.group() : clip.toString().trim());
        }));
        // Owner testing: switch this phone between paid and trial states; settings are never touched.
        box.addView(text("This phone's Device ID: " + License.deviceId(activity)
                + (License.unlocked(activity) ? " (unlocked)" : ""), 12));
        TextView tap = text("Test on this phone (settings aren't touched):", 13);
        tap.setPadding(0, dp(14), 0, dp(2));
        box.addView(tap);
        // Each test button logs, shows a toast and refreshes through ownerTestDone.
        box.addView(button("Lock this phone again", v -> {
            License.ownerRelock(activity);
            ownerTestDone("Locked again — tap Unlock this phone (or enter your code) to undo");
        }));
        box.addView(button("Trial: 2 days left (orange ⏳ 2d)", v -> {
            // Relocks first because showTrialBanner hides the banner on an unlocked phone. Without
            // this the orange tag would never appear.
            License.ownerRelock(activity);
            License.ownerSetTrialDaysLeft(activity, 2);
            ownerTestDone("Trial set to 2 days left (phone locked so the tag shows)");
        }));
        box.addView(button("Trial ended (red 🔒)", v -> {
            License.ownerRelock(activity);
            License.ownerSetTrialDaysLeft(activity, 0);
            ownerTestDone("Trial set to ended (phone locked)");
        }));
        // Unlike the two buttons above, this one does not relock, so an unlocked phone stays
        // unlocked with a new seven-day count.
        box.addView(button("Restart 7-day trial", v -> {
            License.ownerSetTrialDaysLeft(activity, 7);
            ownerTestDone("Trial restarted: 7 days");
        }));
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle("🔑 Make unlock code")
                .setView(box)
                .setPositiveButton("Make code", null)
                .setNeutralButton("Unlock this phone", null)
                .setNegativeButton("Close", null)
                .create();
        // Both buttons are wired after show() for the same reason as in enterCode: a bad Device ID
        // must leave the dialog open.
        d.setOnShowListener(x -> {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String id = input.getText().toString();
                // Checks the ID first, so codeFor only runs on a valid ID and an invalid one just
                // shows the format hint.
                if (!License.validDeviceId(id)) {
                    input.setError("A Device ID looks like AR-7F3K-92QD");
                    return;
                }
                // Revealing the buttons only after a code is set keeps copy or send from acting on
                // an empty result.
                result.setText(License.codeFor(id));
                copyBtn.setVisibility(View.VISIBLE);
                sendBtn.setVisibility(View.VISIBLE);
            });
            // Owner test only: unlocks this phone — undo with "Lock this phone again".
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Makes this phone's own code and feeds it through the normal entry path, so it
                // reaches the same stored state as a customer unlock.
                License.enterCode(activity, License.codeFor(License.deviceId(activity)));
                android.widget.Toast.makeText(activity, "This phone is unlocked", android.widget.Toast.LENGTH_SHORT).show();
                d.dismiss();
                activity.refresh();
            });
        });
        d.show();
    }

    /** Log + toast + refresh after an owner-test toggle (never touches settings). */
    private void ownerTestDone(String message) {
        License.allowed(activity);           // re-evaluate the gate immediately
        // Records each owner test in the app log, so a state change made this way stays traceable.
        new Prefs(activity).addLog("🔑 Owner test: " + message);
        android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show();
        activity.refresh();
    }

    /**
     * Puts the text on the clipboard with the label "Auto Reply" and always shows the given toast.
     */
    private void copy(String text, String toast) {
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Auto Reply", text));
        android.widget.Toast.makeText(activity, toast, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Vertical container with side padding, shared by every dialog body here.
     */
    private LinearLayout form() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(4));
        return box;
    }

    /**
     * Bold 17sp heading with a little padding above and below.
     */
    private TextView title(String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(17);
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(6), 0, dp(4));
        return t;
    }

    /**
     * sp is the text size in scaled pixels. Extra line spacing of 2dp keeps multi-line blocks such
     * as the locked list readable.
     */
    private TextView text(String s, int sp) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setLineSpacing(dp(2), 1f);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private Button button(String s, android.view.View.OnClickListener l) {
        // Passing borderlessButtonStyle as the default style attribute gives a flat button;
        // callers restyle it where they need a filled one.
        Button b = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(0xFF1E88E5);
        b.setOnClickListener(l);
        return b;
    }

    /** Whether the tab at this position is one of the paid tabs. */
    static boolean lockedTab(int pos) {
        // Positions 1 to 4 inclusive are paid. For example, tab 0 and tab 5 return false.
        return pos >= 1 && pos <= 4;
    }
}
