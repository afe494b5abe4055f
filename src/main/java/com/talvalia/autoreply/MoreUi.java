/*
 * Builds and drives the extra feature panels of the main screen: vacation, driving, keyword
 * answers, templates, missed-call text-back and scheduled texts. setup() fills each panel's
 * widgets from Prefs and attaches listeners once, while refresh() redraws state and rebuilds the
 * dynamic lists from Prefs after every change. Most listeners write straight to Prefs and then
 * call activity.refresh(), so the activity stays the single place that redraws. Permission
 * requests go out through the activity with the request codes below, and the activity is expected
 * to call back into onDrivePerms() and onResult(). The shared loading flag stops switch listeners
 * from reacting to changes made by code.
 */
package com.talvalia.autoreply;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Vacation, driving, keyword answers, templates, missed-call text-back
 *  and scheduled texts. */
class MoreUi {

    /**
     * Request codes passed to activity.requestPermissions and startActivityForResult; each feature
     * uses its own value so results can be told apart.
     */
    static final int REQ_DRIVE_PERMS = 15;
    static final int REQ_MISSED_PERMS = 12;
    static final int REQ_SMS_SCHEDULE = 14;

    /**
     * Owning activity, used for view lookup, dialogs, permission requests and the global refresh.
     */
    private final MainActivity activity;
    private final Prefs prefs;

    /**
     * Holds references only; no views are touched until setup() runs.
     */
    MoreUi(MainActivity activity, Prefs prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /** Set while switches are changed by code, so their listeners ignore the change. */
    private boolean loading;

    // ---------- startup ----------

    void setup() {
        // loading stays true for the whole setup, so any switch listener that is already attached
        // ignores the setChecked calls made here.
        loading = true;
        setupVacation();
        setupDrive();
        setupKeywords();
        setupTemplates();
        setupMissed();
        setupSchedule();
        loading = false;
        // Runs after every panel is set up, so it happens once on each startup whether or not the
        // schedule panel changed.
        Scheduled.scheduleAll(activity);
        // Re-check the car connection now.
        if (prefs.driveOn()) Driving.checkNow(activity);
    }

    /** Persists the vacation, driving and missed-call messages. */
    void saveAll() {
        // Each box is looked up and null-checked separately, so a missing view skips only its own
        // message. Values are trimmed before saving.
        EditText v = findView(R.id.vacationMessage);
        if (v != null) prefs.setVacationMessage(v.getText().toString().trim());
        EditText d = findView(R.id.driveMessage);
        if (d != null) prefs.setDriveMessage(d.getText().toString().trim());
        EditText m = findView(R.id.missedMessage);
        if (m != null) prefs.setMissedMessage(m.getText().toString().trim());
    }

    /**
     * Each step redraws one panel from Prefs, so calling it twice in a row is harmless. Lists are
     * cleared and rebuilt rather than patched.
     */
    void refresh() {
        refreshVacation();
        refreshDrive();
        refreshKeywords();
        refreshTemplates();
        refreshMissed();
        refreshSchedule();
    }

    /**
     * Generic so callers can assign the result straight to Switch, EditText and similar types
     * without a cast.
     */
    private <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }

    private void toast(String s) {
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    // ---------- vacation ----------

    private void setupVacation() {
        // The message box is filled before the listener exists, so loading the saved text never
        // counts as an edit.
        Switch sw = findView(R.id.vacationOn);
        ((EditText) findView(R.id.vacationMessage)).setText(prefs.vacationMessage());
        sw.setChecked(prefs.vacationOn());
        // Turning vacation on is refused without notification access: the switch is flipped back,
        // and that nested call returns early because the check only runs when checked is true.
        sw.setOnCheckedChangeListener((b, checked) -> {
            if (loading) return;
            if (checked && !activity.hasPerms()) {
                sw.setChecked(false);
                toast("Vacation mode needs Notification access first (Settings tab \u2192 Setup checklist).");
                return;
            }
            // Saves the typed messages first, so the text in effect when the mode starts is the
            // one on screen.
            saveAll();
            // Example: an end date from last month is still stored; without this reset,
            // refreshVacation would see now > until and switch the mode off right away.
            if (checked && prefs.vacationUntil() != 0 && prefs.vacationUntil() < System.currentTimeMillis()) {
                prefs.setVacationUntil(0);  // a leftover old date shouldn't end it the instant it starts
            }
            prefs.setVacationOn(checked);
            activity.refresh();
        });
        CheckBox unknown = findView(R.id.vacationUnknown);
        unknown.setChecked(prefs.vacationUnknown());
        unknown.setOnCheckedChangeListener((b, checked) -> {
            prefs.setVacationUnknown(checked);
            refreshVacation();
        });
        // The trailing true is passed the same way for every message box except the scheduled-text
        // form, which passes false.
        findView(R.id.tplVacation).setOnClickListener(v ->
                Templates.pick(activity, findView(R.id.vacationMessage), true));

        // Zero means no end date throughout this class; refreshVacation shows the set-date text
        // and hides this button.
        findView(R.id.vacationNoEnd).setOnClickListener(v -> {
            prefs.setVacationUntil(0);
            activity.refresh();
        });
        // The picker opens on the stored end date if there is one, otherwise on today.
        findView(R.id.vacationUntil).setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            if (prefs.vacationUntil() != 0) c.setTimeInMillis(prefs.vacationUntil());
            // Month m is 0-based, as Calendar.set expects, so it is passed through unchanged.
            DatePickerDialog dlg = new DatePickerDialog(activity, (dp, y, m, d) -> {
                Calendar end = Calendar.getInstance();
                end.set(y, m, d, 23, 59, 59);   // the date picked is the last day you're away
                end.set(Calendar.MILLISECOND, 999);
                prefs.setVacationUntil(end.getTimeInMillis());
                activity.refresh();
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Using a minimum just before now blocks days before today while keeping today
            // selectable.
            dlg.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            dlg.show();
        });
    }

    private void refreshVacation() {
        // Auto-off check: with until at 23:59:59.999 on the chosen day, the first refresh after
        // midnight turns the mode off and logs it once, since vacationOn is false after that.
        long until = prefs.vacationUntil();
        // The end date passed: turn the vacation off.
        if (prefs.vacationOn() && until != 0 && System.currentTimeMillis() > until) {
            prefs.setVacationOn(false);
            prefs.addLog("\uD83C\uDFD6\uFE0F Vacation mode ended (" + dateText(until) + ")");
        }
        // Re-read after the possible auto-off above, so the switch and status reflect it.
        boolean on = prefs.vacationOn();
        Switch sw = findView(R.id.vacationOn);
        // Only touches the switch when it differs, wrapping setChecked in loading so the listener
        // does not treat it as a user toggle.
        if (sw.isChecked() != on) {
            loading = true;
            sw.setChecked(on);
            loading = false;
        }
        // Options stay visible even while off, so the message and end date can be prepared ahead
        // of time.
        findView(R.id.vacationOptions).setVisibility(View.VISIBLE);
        ((Button) findView(R.id.vacationUntil)).setText(until == 0
                ? "No end date (tap to set)" : "End of " + dateText(until));
        // The clear button only makes sense when an end date exists.
        findView(R.id.vacationNoEnd).setVisibility(until == 0 ? View.GONE : View.VISIBLE);

        // Status precedence: off first, then missing notification access, then the active summary,
        // which also says whether unknown numbers are included.
        TextView status = findView(R.id.vacationStatus);
        if (!on) {
            status.setText("Off. Turn on when you're away: everyone in your contacts gets the message below.");
        } else if (!activity.hasPerms()) {
            status.setText("\u26A0\uFE0F Needs Notification access (Settings tab).");
        } else {
            status.setText("\u2705 On" + (until == 0 ? "" : " until the end of " + dateText(until))
                    + " \u2014 your contacts get the vacation message"
                    + (prefs.vacationUnknown() ? ", and so do numbers not in your contacts." : "."));
        }
    }

    // ---------- driving ----------

    /** Open the car chooser once the Bluetooth permission request comes back. */
    private boolean chooseAfterPerms;

    /**
     * Same pattern as the vacation switch: refuse without notification access, save messages,
     * store the flag, then refresh.
     */
    private void setupDrive() {
        Switch sw = findView(R.id.driveOn);
        ((EditText) findView(R.id.driveMessage)).setText(prefs.driveMessage());
        sw.setChecked(prefs.driveOn());
        // Ignores the call when setup or refresh is setting the switch.
        sw.setOnCheckedChangeListener((b, checked) -> {
            if (loading) return;
            if (checked && !activity.hasPerms()) {
                sw.setChecked(false);
                toast("Driving mode needs Notification access first (Settings tab \u2192 Setup checklist).");
                return;
            }
            saveAll();
            prefs.setDriveOn(checked);
            if (checked) {
                // An empty array means nothing is missing.
                String[] needed = Driving.neededPermissions(activity);
                if (needed.length > 0) {
                    // Records whether the car list still needs choosing, so onDrivePerms can open
                    // the chooser once the permission answer arrives.
                    chooseAfterPerms = prefs.driveCars().isEmpty();
                    // The dialog is not opened here because Bluetooth access is still pending;
                    // onDrivePerms picks it up later.
                    activity.requestPermissions(needed, REQ_DRIVE_PERMS);
                } else if (prefs.driveCars().isEmpty()) {
                    chooseCars();   // the one step that can't be automatic: telling it which is your car
                }
                // Called even while permissions are pending, so the state is re-checked right
                // after enabling.
                Driving.checkNow(activity);
            }
            // Called on both enable and disable.
            Driving.showNotification(activity);
            activity.refresh();
        });
        CheckBox unknown = findView(R.id.driveUnknown);
        unknown.setChecked(prefs.driveUnknown());
        unknown.setOnCheckedChangeListener((b, checked) -> prefs.setDriveUnknown(checked));
        CheckBox missed = findView(R.id.driveMissed);
        missed.setChecked(prefs.driveMissed());
        // The preference is stored before permissions are asked, so it stays on even if the
        // request is denied; refreshMissed and the call text-back code are left to report that.
        missed.setOnCheckedChangeListener((b, checked) -> {
            prefs.setDriveMissed(checked);
            // Asks for both SEND_SMS and READ_CALL_LOG together under the missed-call request
            // code, only when sending is not yet allowed.
            if (checked && !CallTextBack.canSend(activity)) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_CALL_LOG}, REQ_MISSED_PERMS);
            }
        });
        findView(R.id.tplDrive).setOnClickListener(v ->
                Templates.pick(activity, findView(R.id.driveMessage), true));
        // Without Bluetooth access, the chooser is deferred by setting chooseAfterPerms and
        // requesting the permissions.
        findView(R.id.driveChoose).setOnClickListener(v -> {
            if (!Driving.canUseBluetooth(activity)) {
                chooseAfterPerms = true;
                activity.requestPermissions(Driving.neededPermissions(activity), REQ_DRIVE_PERMS);
            } else {
                chooseCars();
            }
        });
        // The status line doubles as the "fix it" button.
        findView(R.id.driveStatus).setOnClickListener(v -> {
            // Tapping the status only requests what is still missing; when nothing is missing the
            // tap does nothing.
            String[] needed = Driving.neededPermissions(activity);
            if (needed.length > 0) activity.requestPermissions(needed, REQ_DRIVE_PERMS);
        });
        // Toggles the per-trip pause: if it is paused now, this unpauses it, and the reverse.
        findView(R.id.drivePause).setOnClickListener(v -> {
            Driving.pause(activity, !prefs.drivePaused());
            activity.refresh();
        });
    }

    /** After the driving permissions were asked for: opens the "choose your car"
     *  list if it was waiting for Bluetooth access and that access is now given. */
    void onDrivePerms() {
        // The flag is cleared whatever the outcome, so a denied request does not open the chooser
        // on some later permission result.
        if (chooseAfterPerms && Driving.canUseBluetooth(activity)) chooseCars();
        chooseAfterPerms = false;
        Driving.checkNow(activity);
        Driving.showNotification(activity);
        activity.refresh();
    }

    /**
     * Each paired device entry is a String[] whose index 0 is shown as the label and whose index 1
     * is passed to isDriveCar.
     */
    private void chooseCars() {
        List<String[]> devices = Driving.pairedDevices(activity);
        // With nothing paired, offers the system Bluetooth settings instead of an empty list.
        if (devices.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle("No paired Bluetooth devices")
                    .setMessage("Pair your phone with your car first (in your phone's Bluetooth settings), then come back and tap Choose my car's Bluetooth.")
                    .setPositiveButton("Bluetooth settings", (d, w) -> {
                        // Any failure to open settings is swallowed, so the tap just does nothing.
                        try { activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Exception ignored) {}
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        // Parallel arrays: labels for display, and checked pre-filled from the saved car list so
        // earlier choices appear ticked.
        String[] labels = new String[devices.size()];
        boolean[] checked = new boolean[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            labels[i] = devices.get(i)[0];
            // The match is checked against index 1 of each device entry.
            checked[i] = prefs.isDriveCar(devices.get(i)[1]);
        }
        // The multi-choice listener writes into the same checked array, so Save reads the final
        // ticks. Cancel discards them because nothing is stored until Save.
        new AlertDialog.Builder(activity)
                .setTitle("Which is your car?")
                .setMultiChoiceItems(labels, checked, (d, i, c) -> checked[i] = c)
                .setPositiveButton("Save", (d, w) -> {
                    // Replaces the whole saved list with the ticked devices in dialog order;
                    // ticking none saves an empty list, which brings back the choose-your-car
                    // status.
                    List<String[]> chosen = new ArrayList<>();
                    for (int i = 0; i < devices.size(); i++) if (checked[i]) chosen.add(devices.get(i));
                    prefs.setDriveCars(chosen);
                    Driving.checkNow(activity);
                    Driving.showNotification(activity);
                    activity.refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Keeps the switch in sync without firing its listener, like refreshVacation.
     */
    private void refreshDrive() {
        boolean on = prefs.driveOn();
        Switch sw = findView(R.id.driveOn);
        if (sw.isChecked() != on) {
            loading = true;
            sw.setChecked(on);
            loading = false;
        }
        List<String[]> cars = prefs.driveCars();
        StringBuilder names = new StringBuilder();
        // Joins names with a comma only between entries: for cars "Car A" and "Car B" this gives
        // "Car A, Car B". The same text is reused in the ready status.
        for (String[] c : cars) names.append(names.length() == 0 ? "" : ", ").append(c[0]);
        ((TextView) findView(R.id.driveCars)).setText(
                cars.isEmpty() ? "No car chosen yet." : "\uD83D\uDE97 " + names);
        findView(R.id.driveOptions).setVisibility(View.VISIBLE);

        // The pause button shows only when the mode is on and a chosen car is connected right now.
        boolean driving = prefs.driveConnectedNow();
        Button pause = findView(R.id.drivePause);
        // Hidden when off or not connected, because a per-trip pause only applies during a
        // connection.
        pause.setVisibility(on && driving ? View.VISIBLE : View.GONE);
        pause.setText(prefs.drivePaused() ? "Turn back on for this trip" : "Not this trip");

        // The first unmet condition wins, in this order: off, notification access, Bluetooth
        // permission, no car, paused trip, driving now, ready.
        String status;
        if (!on) {
            status = "Off. Turn on to reply automatically while your phone is connected to your car.";
        } else if (!activity.hasPerms()) {
            status = "\u26A0\uFE0F Needs Notification access (Settings tab).";
        } else if (!Driving.canUseBluetooth(activity)) {
            status = "\u26A0\uFE0F Needs Nearby devices permission to see your car. Tap here.";
        } else if (cars.isEmpty()) {
            status = "\u26A0\uFE0F Choose your car's Bluetooth below.";
        } else if (driving && prefs.drivePaused()) {
            status = "\u23F8\uFE0F Paused for this trip (connected to " + prefs.driveConnectedName() + ").";
        } else if (driving) {
            status = "\uD83D\uDE97 Driving now \u2014 connected to " + prefs.driveConnectedName() + ". Texts get your driving reply.";
        } else {
            status = "\u2705 Ready: turns on by itself when your phone connects to " + names + ".";
        }
        ((TextView) findView(R.id.driveStatus)).setText(status);
    }

    // ---------- keyword answers ----------

    private void setupKeywords() {
        // Turning keyword answers on is refused without notification access, like the other modes.
        Switch sw = findView(R.id.keywordOn);
        sw.setChecked(prefs.keywordOn());
        sw.setOnCheckedChangeListener((b, checked) -> {
            if (loading) return;
            if (checked && !activity.hasPerms()) {
                sw.setChecked(false);
                toast("Keyword answers need Notification access first (Settings tab \u2192 Setup checklist).");
                return;
            }
            prefs.setKeywordOn(checked);
            // With no rules saved, enabling jumps straight into the new-rule dialog, since pos -1
            // means new.
            if (checked && prefs.keywordRules().isEmpty()) editKeyword(-1);  // no rules yet: start with a first one
            activity.refresh();
        });
        CheckBox unknown = findView(R.id.keywordUnknown);
        unknown.setChecked(prefs.keywordUnknown());
        unknown.setOnCheckedChangeListener((b, checked) -> prefs.setKeywordUnknown(checked));
        findView(R.id.addKeyword).setOnClickListener(v -> editKeyword(-1));
    }

    /**
     * Rebuilt from scratch on every refresh; each row's Edit, Delete and tap actions capture its
     * list index.
     */
    private void refreshKeywords() {
        LinearLayout list = findView(R.id.keywordList);
        // Clearing first prevents duplicate rows, because refresh runs after every change.
        list.removeAllViews();
        List<String[]> rules = prefs.keywordRules();
        // The example text shows only when the list is empty; the loop below then adds nothing.
        if (rules.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("No keyword answers yet. Example: hours, open \u2192 \"We're open 9\u20135, Monday to Friday.\"");
            empty.setTextSize(13);
            list.addView(empty);
        }
        // Each rule is a String[] with the comma-joined keywords at index 0 and the answer at
        // index 1.
        for (int i = 0; i < rules.size(); i++) {
            String[] rule = rules.get(i);
            // Copied to a local so the lambdas capture this row's index.
            int pos = i;
            LinearLayout row = row();
            TextView words = new TextView(activity);
            words.setText("\uD83D\uDD11 " + rule[0]);
            words.setTypeface(Typeface.DEFAULT_BOLD);
            words.setTextSize(15);
            row.addView(words);
            TextView answer = new TextView(activity);
            answer.setText("\u2192 " + rule[1]);
            answer.setTextSize(13);
            row.addView(answer);
            // FlowLayout holds the action links for each row.
            FlowLayout actions = new FlowLayout(activity);
            actions.addView(link("Edit", v -> editKeyword(pos)));
            actions.addView(link("Delete", v -> confirm("Delete the answer for \"" + rule[0] + "\"?", () -> {
                // Re-reads the rules at delete time; the bounds check skips the removal if the
                // list has shrunk below the captured index since this row was drawn.
                List<String[]> now = prefs.keywordRules();
                if (pos < now.size()) now.remove(pos);
                prefs.setKeywordRules(now);
                activity.refresh();
            })));
            row.addView(actions);
            row.setOnClickListener(v -> editKeyword(pos));
            list.addView(row);
        }
    }

    /**
     * pos is a list index, or -1 for a new rule; any out-of-range index also starts from an empty
     * rule and is later saved as an added one.
     */
    private void editKeyword(int pos) {
        List<String[]> rules = prefs.keywordRules();
        // Blank keywords and answer for new rules, so the form fields start empty.
        String[] rule = pos >= 0 && pos < rules.size() ? rules.get(pos) : new String[]{"", ""};
        LinearLayout form = form();
        form.addView(label("Keywords (separate with commas)"));
        EditText kw = new EditText(activity);
        kw.setHint("e.g. hours, open, closed");
        kw.setInputType(InputType.TYPE_CLASS_TEXT);
        kw.setText(rule[0]);
        form.addView(kw);
        form.addView(label("Answer"));
        EditText answer = new EditText(activity);
        answer.setHint("e.g. We're open 9\u20135, Monday to Friday.");
        answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        answer.setMinLines(2);
        answer.setText(rule[1]);
        form.addView(answer);
        form.addView(link("\uD83D\uDCCB Templates", v -> Templates.pick(activity, answer, true)));

        // Save is given a null listener here and rewired after show, so a failed check can keep
        // the dialog open instead of letting it close automatically.
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(pos < 0 ? "New keyword answer" : "Edit keyword answer")
                .setView(scroll(form))
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // The real Save handler can be attached only once the dialog is shown, because getButton
        // returns the button only after that.
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Normalises commas. Example: " hours ,open,  closed, " trims to "hours ,open,
            // closed,", becomes "hours, open, closed, " after the first replace, and the second
            // strips the trailing ", " to give "hours, open, closed".
            String words = kw.getText().toString().trim()
                    .replaceAll("\\s*,\\s*", ", ").replaceAll("^,\\s*|,\\s*$", "");
            String text = answer.getText().toString().trim();
            if (words.isEmpty()) { kw.setError("Add at least one keyword"); return; }
            if (text.isEmpty()) { answer.setError("Write the answer"); return; }
            // Reads the list afresh; replaces in place when editing a still-valid index, otherwise
            // appends.
            List<String[]> now = prefs.keywordRules();
            if (pos >= 0 && pos < now.size()) now.set(pos, new String[]{words, text});
            else now.add(new String[]{words, text});
            prefs.setKeywordRules(now);
            dlg.dismiss();
            activity.refresh();
        }));
        dlg.show();
    }

    // ---------- templates ----------

    private void setupTemplates() {
        // Index -1 opens the new-template form.
        findView(R.id.addTemplate).setOnClickListener(v -> editTemplate(-1));
        // "insert a template" buttons next to the message boxes
        findView(R.id.tplMessage).setOnClickListener(v ->
                Templates.pick(activity, findView(R.id.message), true));
        findView(R.id.tplUnknown).setOnClickListener(v ->
                Templates.pick(activity, findView(R.id.unknownMessage), true));
        findView(R.id.tplCallText).setOnClickListener(v ->
                Templates.pick(activity, findView(R.id.callTextMessage), true));
        findView(R.id.tplMissed).setOnClickListener(v ->
                Templates.pick(activity, findView(R.id.missedMessage), true));
    }

    /**
     * Rebuilds the template rows the same way refreshKeywords does, with one delete link per row.
     */
    private void refreshTemplates() {
        LinearLayout list = findView(R.id.templateList);
        list.removeAllViews();
        List<String> templates = prefs.templates();
        if (templates.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("No templates yet.");
            list.addView(empty);
        }
        for (int i = 0; i < templates.size(); i++) {
            String tpl = templates.get(i);
            int pos = i;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));
            TextView text = new TextView(activity);
            text.setText("\u2022 " + tpl);
            text.setTextSize(15);
            text.setOnClickListener(v -> editTemplate(pos));
            // Weight 1 with zero width lets the text take all spare space, pushing the delete link
            // to the right edge.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The confirm prompt quotes the full template, so the user can see which one is being
            // removed.
            row.addView(link("\u2715", v -> confirm("Delete this template?\n\n" + tpl, () -> {
                List<String> now = prefs.templates();
                // Bounds check guards against the list having changed since the row was drawn.
                if (pos < now.size()) now.remove(pos);
                prefs.setTemplates(now);
                activity.refresh();
            })));
            list.addView(row);
        }
    }

    /**
     * Works like editKeyword: -1 or an out-of-range index means a new template, and Save is
     * rewired after show so an empty message keeps the dialog open.
     */
    private void editTemplate(int pos) {
        List<String> templates = prefs.templates();
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(2);
        input.setHint("e.g. In a meeting \u2014 I'll call you after 3.");
        // The box starts empty unless an existing index is being edited.
        if (pos >= 0 && pos < templates.size()) input.setText(templates.get(pos));
        LinearLayout wrap = form();
        wrap.addView(input);
        // The single box is not wrapped in scroll(), unlike the other editors.
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(pos < 0 ? "New template" : "Edit template")
                .setView(wrap)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Empty text shows an error on the box and keeps the dialog open.
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) { input.setError("Write the message"); return; }
            List<String> now = prefs.templates();
            // Replaces when the index is still valid, otherwise appends.
            if (pos >= 0 && pos < now.size()) now.set(pos, text);
            else now.add(text);
            prefs.setTemplates(now);
            dlg.dismiss();
            activity.refresh();
        }));
        dlg.show();
    }

    // ---------- text-back after a missed call ----------

    private void setupMissed() {
        // Typed as CompoundButton, so this works with whatever checkable widget the layout uses
        // for this id.
        CompoundButton sw = findView(R.id.missedOn);
        ((EditText) findView(R.id.missedMessage)).setText(prefs.missedMessage());
        sw.setChecked(prefs.missedOn());
        // Needs notification access like the other modes; once on, it also asks for the
        // SMS-related permissions.
        sw.setOnCheckedChangeListener((b, checked) -> {
            if (loading) return;
            if (checked && !activity.hasPerms()) {
                sw.setChecked(false);
                toast("This needs Notification access first (Settings tab \u2192 Setup checklist): it notices missed calls from the Phone app's notification.");
                return;
            }
            prefs.setMissedOn(checked);
            // The preference is saved before the permission answer, and refreshMissed reports any
            // permission still missing.
            if (checked) askMissedPerms();
            activity.refresh();
        });
        // The three choices map to the stored strings "all", "contacts" and "unknown"; any other
        // stored value falls back to all.
        RadioButton all = findView(R.id.missedAll);
        RadioButton mine = findView(R.id.missedContacts);
        RadioButton unknownOnly = findView(R.id.missedUnknown);
        String who = prefs.missedWho();
        RadioButton first = all;
        if ("contacts".equals(who)) first = mine;
        else if ("unknown".equals(who)) first = unknownOnly;
        else first = all;
        // The initial radio is checked before any listener is attached, so loading the saved
        // choice writes nothing back.
        first.setChecked(true);
        // Each listener acts only when its button becomes checked, so the callback for the button
        // being unchecked never overwrites the new choice.
        all.setOnCheckedChangeListener((b, c) -> { if (c) { prefs.setMissedWho("all"); activity.refresh(); } });
        mine.setOnCheckedChangeListener((b, c) -> { if (c) { prefs.setMissedWho("contacts"); activity.refresh(); } });
        unknownOnly.setOnCheckedChangeListener((b, c) -> { if (c) { prefs.setMissedWho("unknown"); activity.refresh(); } });
        CheckBox busy = findView(R.id.missedBusy);
        busy.setChecked(prefs.missedOnlyBusy());
        // Refresh follows, because the status line wording depends on this option.
        busy.setOnCheckedChangeListener((b, checked) -> { prefs.setMissedOnlyBusy(checked); activity.refresh(); });
        // Tapping the status line asks again for any permissions still missing.
        findView(R.id.missedStatus).setOnClickListener(v -> askMissedPerms());
        findView(R.id.saveMissed).setOnClickListener(v -> {
            saveAll();
            Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds the request from only the missing permissions; with everything granted, no dialog is
     * shown.
     */
    private void askMissedPerms() {
        List<String> perms = new ArrayList<>();
        if (!CallTextBack.canSend(activity)) perms.add(Manifest.permission.SEND_SMS);
        // READ_CALL_LOG helps tell which number called.
        if (!CallTextBack.canReadCallLog(activity)) perms.add(Manifest.permission.READ_CALL_LOG);
        // For sorting missed calls by contacts vs other numbers.
        if (!ContactFlags.granted(activity)) for (String p : ContactFlags.PERMS) perms.add(p);
        // A single request under REQ_MISSED_PERMS covers SMS, call log and contacts together.
        if (!perms.isEmpty()) {
            activity.requestPermissions(perms.toArray(new String[0]), REQ_MISSED_PERMS);
        }
    }

    /**
     * When off, the options are hidden and the status is blanked, so no warning shows for a
     * disabled feature.
     */
    private void refreshMissed() {
        boolean on = prefs.missedOn();
        findView(R.id.missedOptions).setVisibility(on ? View.VISIBLE : View.GONE);
        TextView status = findView(R.id.missedStatus);
        // Returns early, leaving the status empty while the feature is off.
        if (!on) { status.setText(""); return; }
        String who = prefs.missedWho();
        String s;
        if (!activity.hasPerms()) {
            s = "\u26A0\uFE0F Needs Notification access (Settings tab).";
        } else if (!CallTextBack.canSend(activity)) {
            s = "\u26A0\uFE0F Needs SMS permission. Tap here to allow. (If it's blocked: App info \u2192 \u22EE \u2192 Allow restricted settings.)";
        } else {
            s = "\u2705 On: " + ("contacts".equals(who) ? "people in your contacts"
                    : "unknown".equals(who) ? "numbers not in your contacts" : "everyone")
                    + " get this text after a missed call"
                    + (prefs.missedOnlyBusy() ? ", while you're busy." : ".");
            // Call-log access is shown as an optional tip, not a blocker: the status still starts
            // as on.
            if (!CallTextBack.canReadCallLog(activity)) {
                s += "\nTip: allow Call logs (tap here) so Auto Reply always knows which number called.";
            }
            // Contacts access matters only when the choice separates contacts from other numbers,
            // so the warning is skipped for "all".
            if (!ContactFlags.granted(activity) && !"all".equals(who)) {
                s += "\n\u26A0\uFE0F Needs Contacts access to tell contacts from other numbers. Tap here.";
            }
        }
        status.setText(s);
    }

    // ---------- scheduled texts ----------

    private void setupSchedule() {
        // Null means a new, empty scheduled text.
        findView(R.id.newScheduled).setOnClickListener(v -> editScheduled(null));
        findView(R.id.clearSent).setOnClickListener(v -> {
            Scheduled.clearFinished(activity);
            activity.refresh();
        });
        // One tap fixes the first problem shown: SMS permission first, then the exact-alarm
        // setting, which only exists on API 31 and later.
        findView(R.id.scheduleStatus).setOnClickListener(v -> {
            if (!CallTextBack.canSend(activity)) {
                activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQ_SMS_SCHEDULE);
            } else if (!Scheduled.exactAllowed(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A failure to open the exact-alarm settings screen is swallowed.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Splits every stored item by pending() into upcoming and finished lists, then draws the
     * status line and both lists.
     */
    private void refreshSchedule() {
        List<Scheduled.Item> all = Scheduled.load(activity);
        List<Scheduled.Item> upcoming = new ArrayList<>();
        List<Scheduled.Item> finished = new ArrayList<>();
        // The ternary picks the target list for each item.
        for (Scheduled.Item i : all) (i.pending() ? upcoming : finished).add(i);
        // Upcoming items are sorted soonest first: an item due at 09:00 comes before one due at
        // 17:00.
        upcoming.sort((a, b) -> Long.compare(a.when, b.when));
        // Arguments are swapped on purpose, so finished items show the most recently sent first.
        finished.sort((a, b) -> Long.compare(b.sentAt, a.sentAt));

        TextView status = findView(R.id.scheduleStatus);
        String s = "";
        // The status line is hidden when both checks pass, because s stays empty.
        if (!CallTextBack.canSend(activity)) {
            s = "\u26A0\uFE0F Needs SMS permission to send. Tap here to allow. (If it's blocked: App info \u2192 \u22EE \u2192 Allow restricted settings.)";
        } else if (!Scheduled.exactAllowed(activity)) {
            s = "\u26A0\uFE0F Android may send them a few minutes late. Tap here and allow Alarms & reminders for exact times.";
        }
        status.setText(s);
        // GONE removes the empty status line from the layout instead of leaving a blank gap.
        status.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);

        LinearLayout up = findView(R.id.scheduledList);
        up.removeAllViews();
        if (upcoming.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("Nothing scheduled. Tap \u23F0 New scheduled text.");
            empty.setPadding(0, dp(4), 0, dp(4));
            up.addView(empty);
        }
        // Each upcoming row shows the recipient, the due time with its repeat label unless it is
        // "once", the last send time if sentAt > 0, and the quoted text.
        for (Scheduled.Item i : upcoming) {
            LinearLayout row = row();
            TextView who = new TextView(activity);
            who.setText("To " + i.who());
            who.setTypeface(Typeface.DEFAULT_BOLD);
            who.setTextSize(15);
            row.addView(who);
            TextView when = new TextView(activity);
            // sentAt > 0 means a repeating item has already gone out at least once.
            when.setText("\u23F0 " + dateText(i.when) + ", " + timeText(i.when)
                    + ("once".equals(i.repeat) ? "" : "  \u00B7  \uD83D\uDD01 " + Scheduled.repeatLabel(i.repeat))
                    + (i.sentAt > 0 ? "\nLast sent " + dateText(i.sentAt) + ", " + timeText(i.sentAt) : ""));
            when.setTextSize(13);
            row.addView(when);
            TextView msg = new TextView(activity);
            msg.setText("\u201C" + i.text + "\u201D");
            msg.setTextSize(14);
            msg.setPadding(0, dp(2), 0, 0);
            row.addView(msg);
            FlowLayout actions = new FlowLayout(activity);
            actions.addView(link("Edit", v -> editScheduled(i)));
            // This confirm uses a "Send" button instead of the default "Delete".
            actions.addView(link("Send now", v -> confirm("Send this text to " + i.who() + " now?", () -> {
                // A null result means the send succeeded; any other string is shown as the reason
                // it failed.
                String rc = Scheduled.sendNow(activity, i.id);
                toast(rc == null ? "Sent to " + i.who() : "Couldn't send: " + rc);
                activity.refresh();
            }, "Send")));
            // Deletes by id, not by list position.
            actions.addView(link("Delete", v -> confirm("Delete the scheduled text to " + i.who() + "?", () -> {
                Scheduled.delete(activity, i.id);
                activity.refresh();
            })));
            row.addView(actions);
            up.addView(row);
        }

        LinearLayout down = findView(R.id.sentList);
        down.removeAllViews();
        if (finished.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("Nothing sent yet.");
            down.addView(empty);
        }
        for (Scheduled.Item i : finished) {
            LinearLayout row = row();
            // Known statuses get friendly wording; any other status string is shown as it is after
            // a warning sign.
            String what = "sent".equals(i.status) ? "\u2713 Sent"
                    : "missed".equals(i.status) ? "\u26A0\uFE0F Not sent (phone was off)"
                    : "paused".equals(i.status) ? "\u23F8\uFE0F Not sent (scheduled texts were paused)"
                    : "\u26A0\uFE0F " + i.status;
            TextView head = new TextView(activity);
            head.setText(what + " to " + i.who() + "  \u00B7  " + dateText(i.sentAt) + ", " + timeText(i.sentAt));
            head.setTextSize(14);
            row.addView(head);
            TextView msg = new TextView(activity);
            msg.setText("\u201C" + i.text + "\u201D");
            msg.setTextSize(13);
            row.addView(msg);
            // Builds a fresh Item carrying only name, number and text; id, time and repeat are not
            // copied, so the form does not reuse the finished item's settings.
            row.addView(link("Schedule again", v -> {
                // A new Item instead of the finished one, so the form's edits never change the
                // stored history entry.
                Scheduled.Item copy = new Scheduled.Item();
                copy.name = i.name;
                copy.number = i.number;
                copy.text = i.text;
                editScheduled(copy);
            }));
            down.addView(row);
        }
    }

    /** The number box of the open scheduled-text form, filled when a contact is picked. */
    private EditText pendingNumber;
    /** Who the current number is (set from the picker, cleared when typed by hand). */
    private final String[] pendingName = {""};
    /**
     * The name label of the open form, updated together with pendingNumber when a contact is
     * picked.
     */
    private TextView pendingWho;
    /**
     * Request code for the contact picker; onResult ignores any other code.
     */
    static final int REQ_PICK_SCHEDULE = 13;

    /**
     * Edits a copy: fields are copied from existing into a new Item, so Cancel leaves the loaded
     * item untouched, while the id is kept so saving targets it.
     */
    private void editScheduled(Scheduled.Item existing) {
        // final so the dialog lambdas can capture it.
        final Scheduled.Item item = new Scheduled.Item();
        if (existing != null) {
            item.id = existing.id;
            item.name = existing.name;
            item.number = existing.number;
            item.text = existing.text;
            item.repeat = existing.repeat;
            item.when = existing.when;
        }
        // A future saved time is kept; otherwise the default is the next whole hour.
        Calendar chosen = Calendar.getInstance();
        if (item.when > System.currentTimeMillis()) {
            chosen.setTimeInMillis(item.when);
        } else {
            // Example: at 14:37 this gives 15:37, and the next line makes it 15:00. At 23:37
            // Calendar rolls over to 00:00 the next day.
            chosen.add(Calendar.HOUR_OF_DAY, 1);
            chosen.set(Calendar.MINUTE, 0);
        }
        // Seconds and milliseconds are zeroed either way, so the time shown matches what is
        // stored.
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);

        LinearLayout form = form();
        form.addView(label("To"));
        // Shows the contact's name once you've picked (or opened one to edit).
        TextView who = new TextView(activity);
        who.setTextSize(15);
        who.setTypeface(Typeface.DEFAULT_BOLD);
        // pendingName is a one-element array so the watcher and the picker result can both change
        // it.
        pendingName[0] = item.name;
        who.setText(item.name.isEmpty() ? "" : item.name);
        who.setVisibility(item.name.isEmpty() ? View.GONE : View.VISIBLE);
        form.addView(who);
        EditText number = new EditText(activity);
        number.setHint("Phone number");
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setText(item.number);
        // Typing by hand means it's not that contact's number any more.
        number.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Only edits made while the box has focus count as typing by hand; they drop the
            // contact name so a retyped number is not saved under the old name.
            @Override public void afterTextChanged(Editable s) {
                if (number.hasFocus() && !pendingName[0].isEmpty()) {
                    pendingName[0] = "";
                    who.setVisibility(View.GONE);
                }
            }
        });
        form.addView(number);
        // Published to fields so onResult can fill this form when the contact picker returns.
        pendingNumber = number;
        pendingWho = who;
        // Picks from phone-number rows, so the returned URI points at a single number; onResult
        // reads it.
        form.addView(link("\uD83D\uDC64 Choose contact", v ->
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQ_PICK_SCHEDULE)));
        form.addView(label("Message"));
        EditText text = new EditText(activity);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(2);
        text.setHint("Happy birthday! \uD83C\uDF89");
        text.setText(item.text);
        form.addView(text);
        form.addView(link("\uD83D\uDCCB Templates", v -> Templates.pick(activity, text, false)));

        form.addView(label("When"));
        LinearLayout whenRow = new LinearLayout(activity);
        whenRow.setOrientation(LinearLayout.HORIZONTAL);
        Button date = new Button(activity);
        Button time = new Button(activity);
        // Shared by both pickers so the buttons always show the current value of chosen.
        Runnable showWhen = () -> {
            date.setText(dateText(chosen.getTimeInMillis()));
            time.setText(timeText(chosen.getTimeInMillis()));
        };
        showWhen.run();
        // Date changes keep the hour and minute already in chosen, since set(y, m, d) only changes
        // the date fields.
        date.setOnClickListener(v -> {
            DatePickerDialog dlg = new DatePickerDialog(activity, (dp, y, m, d) -> {
                chosen.set(y, m, d);
                showWhen.run();
            }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
            // Days before today cannot be picked; a past time on today is still caught by the Save
            // check.
            dlg.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            dlg.show();
        });
        time.setOnClickListener(v -> {
            // The clock style follows the device's 24-hour setting.
            new TimePickerDialog(activity, (tp, h, m) -> {
                chosen.set(Calendar.HOUR_OF_DAY, h);
                chosen.set(Calendar.MINUTE, m);
                showWhen.run();
            }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(activity)).show();
        });
        whenRow.addView(date, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        whenRow.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        form.addView(whenRow);

        form.addView(label("Repeat"));
        // Stored keys, in the same order as the spinner rows; the selected position maps back
        // through this array on Save.
        String[] repeatKeys = {"once", "daily", "weekly", "monthly"};
        String[] repeatLabels = new String[repeatKeys.length];
        int repeatPos = 0;
        for (int i = 0; i < repeatKeys.length; i++) {
            repeatLabels[i] = Scheduled.repeatLabel(repeatKeys[i]);
            // An unknown or missing repeat value leaves position 0, which is "once".
            if (repeatKeys[i].equals(item.repeat)) repeatPos = i;
        }
        Spinner repeat = new Spinner(activity);
        repeat.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, repeatLabels));
        repeat.setSelection(repeatPos);
        form.addView(repeat);

        // Same deferred-Save pattern as the other editors, so failed checks keep the form open.
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(item.id == 0 ? "New scheduled text" : "Edit scheduled text")
                .setView(scroll(form))
                .setPositiveButton("Schedule", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Checks in order: number, message, then time; the first failure stops the save.
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String num = number.getText().toString().trim();
            String msg = text.getText().toString().trim();
            // After ReplyLogic.normalize, fewer than three characters are rejected, so an empty or
            // near-empty number is not accepted.
            if (ReplyLogic.normalize(num).length() < 3) { number.setError("Choose a contact or type a number"); return; }
            if (msg.isEmpty()) { text.setError("Write the message"); return; }
            // Must be at least 30 seconds ahead: with now at 15:00:00, a chosen 15:00:20 is
            // refused and 15:00:40 is accepted.
            if (chosen.getTimeInMillis() < System.currentTimeMillis() + 30_000) {
                toast("Pick a time in the future.");
                return;
            }
            // Form values are written into the copy only after every check passes.
            item.number = num;
            item.name = pendingName[0];
            item.text = msg;
            item.when = chosen.getTimeInMillis();
            item.repeat = repeatKeys[repeat.getSelectedItemPosition()];
            // Clears any old status, so an edited or rescheduled item starts fresh.
            item.status = "";
            Scheduled.put(activity, item);
            prefs.addLog("\u23F0 Scheduled a text to " + item.who() + " for " + dateText(item.when)
                    + ", " + timeText(item.when));
            dlg.dismiss();
            // Cleared so a late picker result cannot write into this closed form.
            pendingNumber = null;
            // SMS permission is asked for after saving, so the item is stored even if permission
            // is later denied; the status line keeps warning.
            if (!CallTextBack.canSend(activity)) {
                activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQ_SMS_SCHEDULE);
            }
            toast("Scheduled for " + dateText(item.when) + ", " + timeText(item.when));
            activity.refresh();
        }));
        // Covers Cancel and back as well, so onResult only fills an open form.
        dlg.setOnDismissListener(x -> pendingNumber = null);
        dlg.show();
    }

    /** A contact was picked for the scheduled-text form. */
    boolean onResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can handle them; true means the
        // result was consumed, even if nothing was filled.
        if (requestCode != REQ_PICK_SCHEDULE) return false;
        // Fills the form only on success with a URI, and only while the form is still open.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && pendingNumber != null) {
            // Try-with-resources closes the cursor after reading the single row.
            try (Cursor cur = activity.getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null)) {
                // Uses the first row only; a null number leaves the form unchanged.
                if (cur != null && cur.moveToFirst()) {
                    String name = cur.getString(0);
                    String n = cur.getString(1);
                    if (n != null) {
                        pendingName[0] = name == null ? "" : name;
                        pendingNumber.clearFocus();   // so the watcher doesn't take this for typing by hand
                        pendingNumber.setText(n);
                        pendingWho.setText(pendingName[0]);
                        pendingWho.setVisibility(pendingName[0].isEmpty() ? View.GONE : View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Any query or read failure becomes a toast, leaving the form as it was.
                toast("Couldn't read that contact");
            }
        }
        // Always true here, even when cancelled or the form was closed.
        return true;
    }

    // ---------- shared bits ----------

    private String dateText(long when) {
        // A short date with no year, for example "Mon, Jan 6".
        return DateFormat.format("EEE, MMM d", new java.util.Date(when)).toString();
    }

    /**
     * Follows the device's 12 or 24-hour time setting.
     */
    private String timeText(long when) {
        return DateFormat.getTimeFormat(activity).format(new java.util.Date(when));
    }

    /**
     * Converts dp to pixels: at density 2.75, dp(8) rounds 22.0 to 22 and dp(4) rounds 11.0 to 11.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A vertical container for one list entry, padded a little more above than below.
     */
    private LinearLayout row() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(0, dp(8), 0, dp(6));
        return l;
    }

    /**
     * Dialog body with side padding, so fields do not touch the dialog edges.
     */
    private LinearLayout form() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(20), dp(8), dp(20), 0);
        return l;
    }

    /**
     * Wraps long forms so they can scroll on small screens or when the keyboard is open.
     */
    private View scroll(View inner) {
        ScrollView sv = new ScrollView(activity);
        sv.addView(inner);
        return sv;
    }

    private TextView label(String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(10), 0, 0);
        return t;
    }

    /**
     * A text-style button for inline actions, with caps turned off so labels keep their case.
     */
    private Button link(String text, View.OnClickListener click) {
        Button b = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(0xFF1E88E5);
        // Both minimums are zeroed, the TextView one and the View one, so short labels such as a
        // single symbol do not get a wide default button.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Two-argument form, for delete prompts.
     */
    private void confirm(String what, Runnable then) {
        confirm(what, then, "Delete");
    }

    /**
     * then runs only on the positive button; Cancel and dismiss do nothing.
     */
    private void confirm(String what, Runnable then, String button) {
        new AlertDialog.Builder(activity)
                .setMessage(what)
                .setPositiveButton(button, (d, w) -> then.run())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
