/*
 * Drives the tools section of the main screen. It binds switches, checkboxes, buttons and text
 * boxes to values kept in Prefs, and rebuilds status lines and lists from those values whenever
 * the activity asks for a repaint. Each listener writes a preference, reschedules the daily job
 * through Daily.scheduleNext where timing may change, then calls activity.refresh(), which leads
 * back into refresh() here. A loading flag, raised during setup and around checkbox changes the
 * code makes itself, stops listeners from reacting to those changes. Backup and restore work in
 * two steps: a dialog stores the pending choices in fields and launches a system file picker, and
 * onResult later uses those fields.
 */
package com.talvalia.autoreply;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

// Settings for birthdays, private-inbox auto-delete, spam filters, the weekly
// summary and backup.  setup() wires the widgets once, refresh() repaints.
// Typed text is written back through saveAll().
class ToolsUi {
    // Request codes for permissions and the backup / restore file pickers.
    static final int REQ_PERMS = 18, REQ_BACKUP = 19, REQ_RESTORE = 20;

    /**
     * The owning screen. Every view lookup, dialog, toast, permission request and file picker goes
     * through it.
     */
    private final MainActivity activity;
    private final Prefs prefs;
    /**
     * True while setup() runs, or while a cancel path unticks a box. Change listeners check it and
     * return early, so values the code sets are not saved and do not open prompts.
     */
    private boolean loading;
    /**
     * Password typed in the backup dialog, held until the save picker returns. It is reset to
     * empty once a chosen file has been written or has failed to write.
     */
    private String pendingPassword = "";
    /**
     * Full text of the file picked for restore. It is held between onResult and the confirm dialog
     * and set to null only after a successful restore.
     */
    private String pendingRestore;
    /**
     * Whether the next backup that onResult writes includes the private inbox. It is set just
     * before the save picker opens.
     */
    private boolean pendingPrivate;

    ToolsUi(MainActivity a, Prefs p) {
        activity = a;
        prefs = p;
    }

    /**
     * Generic, so a caller can assign the result to any View subtype. A wrong type shows
     * up as a ClassCastException at the assignment, and an unknown id gives whatever findViewById
     * returns.
     */
    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private void toast(String s) {
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to real pixels, rounded to the nearest one. For example,
     * 20 dp on a screen with density 2.0 gives 40 px, and 6 dp at density 1.5 gives 9 px.
     */
    private int dp(int n) {
        return Math.round(n * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * loading stays true through every setup method, so any listener fired while stored values are
     * pushed into widgets returns early. The final scheduleNext aligns the daily job with the
     * stored settings each time the screen is built.
     */
    void setup() {
        loading = true;
        setupBirthdays();
        setupAutoDelete();
        setupSpam();
        setupSummary();
        setupBackup();
        loading = false;
        Daily.scheduleNext(activity);
    }

    // Persist whatever is typed in the text boxes.
    void saveAll() {
        // The null checks let this run whether or not these views exist in the current layout,
        // since many listeners and dialogs call it.
        EditText msg = v(R.id.bdayMessage);
        if (msg != null) prefs.setBdayMessage(msg.getText().toString().trim());

        EditText days = v(R.id.privDeleteDays);
        if (days != null) {
            try {
                // Empty or non-numeric text throws and is ignored, and so are values below 1. The
                // stored count changes only to a positive number that differs from the current
                // one. For example, "0", "" or "abc" keep the old value, while "14" replaces a
                // stored 30.
                int n = Integer.parseInt(days.getText().toString().trim());
                if (n >= 1 && n != prefs.privDeleteDays()) {
                    prefs.setPrivDeleteDays(n);
                    // The number changed: take immediate effect on old texts.
                    if (prefs.privDeleteOn()) Daily.cleanPrivate(activity);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Each section repaints from Prefs. The birthday and spam lists are rebuilt from scratch on
     * every call, so this is safe to call after any change.
     */
    void refresh() {
        refreshBirthdays();
        refreshAutoDelete();
        refreshSpam();
        refreshSummary();
    }

    // ---- birthday automation ----
    private void setupBirthdays() {
        Switch on = v(R.id.bdayOn);
        EditText msg = v(R.id.bdayMessage);
        // Stored values go into the widgets before the listener is attached, and loading is also
        // true at this point, so neither step counts as a user change.
        msg.setText(prefs.bdayMessage());
        on.setChecked(prefs.bdayOn());
        // Typed text is saved before the switch state is stored. Turning on also requests Contacts
        // and SMS permissions, and the daily job is rescheduled because birthday texts depend on
        // the on flag and the chosen minute.
        on.setOnCheckedChangeListener((b, c) -> {
            if (loading) return;
            saveAll();
            prefs.setBdayOn(c);
            if (c) askPerms(true, false);
            Daily.scheduleNext(activity);
            activity.refresh();
        });
        // The message box is looked up by id at click time and handed to Templates.pick, which
        // fills it.
        v(R.id.tplBday).setOnClickListener(x -> Templates.pick(activity, v(R.id.bdayMessage), true));
        v(R.id.bdayTime).setOnClickListener(x -> new TimePickerDialog(activity, (tp, h, m) -> {
            // The time is stored as minutes since midnight, so 7:30 pm becomes 19*60+30 = 1170.
            // The picker's starting hour and minute come back from it by /60 and %60, giving 19
            // and 30.
            prefs.setBdayMinute(h * 60 + m);
            Daily.scheduleNext(activity);
            activity.refresh();
        }, prefs.bdayMinute() / 60, prefs.bdayMinute() % 60, android.text.format.DateFormat.is24HourFormat(activity)).show());
        // Tapping the status line is how its "Tap here" warnings lead to a permission request.
        v(R.id.bdayStatus).setOnClickListener(x -> askPerms(true, false));
        v(R.id.bdayChoose).setOnClickListener(x -> {
            // Choosing people needs the contact list. Without Contacts access the button requests
            // permissions instead of opening the chooser.
            if (!ContactFlags.granted(activity)) askPerms(true, false);
            else chooseBirthdayPeople();
        });
    }

    private void refreshBirthdays() {
        boolean on = prefs.bdayOn();
        v(R.id.bdayOptions).setVisibility(on ? View.VISIBLE : View.GONE);
        Calendar c = Calendar.getInstance();
        // Today's date is set to the stored hour and minute only so it can be formatted in the
        // device's 12- or 24-hour style. For example, 1170 shows as 7:30 PM or 19:30.
        c.set(Calendar.HOUR_OF_DAY, prefs.bdayMinute() / 60);
        c.set(Calendar.MINUTE, prefs.bdayMinute() % 60);
        String time = android.text.format.DateFormat.getTimeFormat(activity).format(c.getTime());
        Button tb = v(R.id.bdayTime);
        tb.setText(time);

        TextView status = v(R.id.bdayStatus);
        if (!on) {
            status.setText("Off. Turn on to text people automatically on their birthday.");
            return;
        }
        // The checks run in order. A missing Contacts permission is reported before a missing SMS
        // permission, and the green status appears only when both are present.
        if (!ContactFlags.granted(activity))
            status.setText("\u26a0\ufe0f Needs Contacts access to see birthdays. Tap here.");
        else if (!CallTextBack.canSend(activity))
            status.setText("\u26a0\ufe0f Needs SMS permission to send. Tap here. (If it's greyed out: App info \u2192 \u22ee \u2192 Allow restricted settings.)");
        else status.setText("\u2705 On \u2014 texts go out at " + time + " on their birthday.");

        // Who gets texts: an on/off checklist over everyone with a birthday.
        LinearLayout list = v(R.id.bdayList);
        // Cleared first because refresh runs repeatedly and rows are appended on every call.
        list.removeAllViews();
        TextView summary = v(R.id.bdayWho);
        // Without Contacts access, Birthdays.all is not called and the list stays empty.
        if (!ContactFlags.granted(activity)) {
            summary.setText("");
            return;  // the status line already says what to do
        }
        List<Birthdays.Person> all = Birthdays.all(activity);
        // The skip set holds the contact ids of people opted out. Anyone not in it counts as
        // chosen, so a person newly given a birthday is included by default.
        Set<String> skip = prefs.bdaySkip();
        int chosen = 0;
        for (Birthdays.Person p : all) if (!skip.contains(p.contactId)) chosen++;
        // One of four texts is chosen from the counts. Ten people with three skipped gives "7 of
        // 10 people with birthdays saved". Ten with none skipped gives "Everyone", and ten all
        // skipped gives "No one".
        summary.setText(all.isEmpty()
                ? "No one in your contacts has a birthday saved yet."
                : chosen == all.size() ? "\uD83C\uDF82 Everyone with a birthday saved (" + chosen + " people)"
                : chosen == 0 ? "\u23ED\uFE0F No one \u2014 tap Choose who gets birthday texts to pick people"
                : "\uD83C\uDF82 " + chosen + " of " + all.size() + " people with birthdays saved");

        // Counts the rows actually added, so the fallback message below can tell whether the
        // 60-day window was empty.
        int shown = 0;
        for (Birthdays.Person p : all) {
            // This uses break rather than skipping the person, so everyone after the first person
            // more than 60 days away is dropped as well.
            if (p.daysAway > 60) break;     // sorted soonest-first
            shown++;
            boolean skipped = skip.contains(p.contactId);
            TextView row = new TextView(activity);
            Calendar due = Calendar.getInstance();
            // The date shown is today plus daysAway. For example, daysAway 3 on a Monday shows
            // Thursday's date, while 0 and 1 read Today and Tomorrow instead.
            due.add(Calendar.DAY_OF_YEAR, p.daysAway);
            String when = p.daysAway == 0 ? "Today"
                    : p.daysAway == 1 ? "Tomorrow"
                    : android.text.format.DateFormat.format("EEE, MMM d", due).toString();
            row.setText((skipped ? "\u23ED\uFE0F " : "\uD83C\uDF82 ") + p.name + "  \u00B7  " + when
                    + (skipped ? "  (skipped)" : ""));
            row.setTextSize(15);
            row.setAlpha(skipped ? 0.55f : 1f);
            row.setPadding(0, dp(6), 0, dp(6));
            // Each tap flips this person between texted and skipped. Set.remove returns false when
            // the id was absent, and in that case the id is added. The set is read fresh from
            // Prefs here rather than reusing the one read while drawing.
            row.setOnClickListener(x -> {
                Set<String> s = prefs.bdaySkip();
                if (!s.remove(p.contactId)) s.add(p.contactId);
                prefs.setBdaySkip(s);
                activity.refresh();
            });
            list.addView(row);
        }
        // No rows were added. The message tells apart "no birthdays at all" from "none in the next
        // 60 days".
        if (shown == 0) {
            TextView none = new TextView(activity);
            none.setText(all.isEmpty()
                    ? "No birthdays found. Add birthdays to people in your Contacts app (Edit \u2192 More fields \u2192 Significant date / Birthday)."
                    : "No birthdays in the next 60 days.");
            none.setTextSize(13);
            list.addView(none);
        }
    }

    // One checkbox list over everyone with a birthday; Cancel keeps the
    // current choice.  Ticked = texts them.
    private void chooseBirthdayPeople() {
        // The list is fetched again and sorted by name ignoring case, independent of the
        // soonest-first order the list above relies on.
        List<Birthdays.Person> all = Birthdays.all(activity);
        if (all.isEmpty()) {
            toast("No one in your contacts has a birthday saved. Add one in your Contacts app (edit a contact \u2192 Birthday).");
            return;
        }
        java.util.Collections.sort(all,
                (a, b) -> a.name.compareToIgnoreCase(b.name));
        Set<String> skip = prefs.bdaySkip();
        String[] labels = new String[all.size()];
        boolean[] sel = new boolean[all.size()];
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int i = 0; i < all.size(); i++) {
            Birthdays.Person p = all.get(i);
            // Months are 1-based here, hence the -1. Month 3, day 14 gives "Mar 14".
            labels[i] = p.name + "  \u00B7  " + months[p.month - 1] + " " + p.day;
            // Each person starts ticked unless their contact id is already in the skip set.
            sel[i] = !skip.contains(p.contactId);
        }
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("Who gets birthday texts?")
                .setMultiChoiceItems(labels, sel, (d, w, c2) -> sel[w] = c2)
                .setPositiveButton("Save", (d, w) -> {
                    // Save rewrites only the ids shown in the dialog: ticked ones leave the skip
                    // set and unticked ones join it. Ticking 4 of 6 logs "4 of 6 people chosen".
                    Set<String> s = prefs.bdaySkip();
                    int chosen = 0;
                    for (int i = 0; i < all.size(); i++) {
                        String id = all.get(i).contactId;
                        if (sel[i]) { s.remove(id); chosen++; } else s.add(id);
                    }
                    prefs.setBdaySkip(s);
                    prefs.addLog("\uD83C\uDF82 Birthday texts: " + chosen + " of " + all.size()
                            + " people chosen");
                    activity.refresh();
                })
                .setNeutralButton("Select all", null)   // wired after show, below
                .setNegativeButton("Cancel", null)
                .create();
        // Select-all toggle: clicking it must not close the dialog.
        dlg.setOnShowListener(d -> {
            // Dialog buttons exist only once the dialog is shown. Setting the button's own click
            // listener here replaces the builder's handler, which would close the dialog.
            Button left = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Labels the button by whether every entry is ticked, so it offers to undo a full
            // selection.
            Runnable sync = () -> {
                boolean allOn = true;
                for (boolean b : sel) allOn &= b;
                left.setText(allOn ? "Select none" : "Select all");
            };
            sync.run();
            // If everything is ticked, one press clears all. Otherwise, even with a single box
            // unticked, it ticks all. Both sel and the ListView's checked state are set so they
            // stay in agreement.
            left.setOnClickListener(x -> {
                boolean allOn = true;
                for (boolean b : sel) allOn &= b;
                for (int i = 0; i < sel.length; i++) {
                    sel[i] = !allOn;
                    dlg.getListView().setItemChecked(i, !allOn);
                }
                sync.run();
            });
            // Keep the button text in step when items are ticked one by one.
            dlg.getListView().setOnItemClickListener((p, vv, pos, id) -> {
                sel[pos] = dlg.getListView().isItemChecked(pos);
                sync.run();
            });
        });
        dlg.show();
    }

    // Request the dangerous permissions the current options need.
    private void askPerms(boolean contacts, boolean notifs) {
        // Collects only permissions not yet granted. When everything is already granted, nothing
        // is requested.
        java.util.List<String> need = new java.util.ArrayList<>();
        if (contacts) {
            if (!ContactFlags.granted(activity))
                for (String p : ContactFlags.PERMS) need.add(p);
            if (!CallTextBack.canSend(activity))
                need.add(Manifest.permission.SEND_SMS);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never add
        // it.
        if (notifs && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        // Results arrive at the activity under REQ_PERMS. Nothing here waits for the answer.
        if (!need.isEmpty())
            activity.requestPermissions(need.toArray(new String[0]), REQ_PERMS);
    }

    // ---- private-inbox auto-delete ----
    private void setupAutoDelete() {
        CheckBox on = v(R.id.privDeleteOn);
        EditText days = v(R.id.privDeleteDays);
        on.setChecked(prefs.privDeleteOn());
        days.setText(String.valueOf(prefs.privDeleteDays()));
        // Turning on does not store the flag at once. A confirmation comes first, because enabling
        // it deletes old messages immediately.
        on.setOnCheckedChangeListener((b, c) -> {
            if (loading) return;
            saveAll();
            if (c) {
                // The count is read after saveAll, so a number just typed, but not yet committed
                // by losing focus, appears in the prompt.
                int n = prefs.privDeleteDays();
                new AlertDialog.Builder(activity)
                        .setMessage("Delete private messages older than " + n + " day"
                                + (n == 1 ? "" : "s") + " now, and every day from now on?\n\n"
                                + "Deleted messages can't be brought back.")
                        .setPositiveButton("Turn on", (dd, w) -> {
                            prefs.setPrivDeleteOn(true);
                            // cleanPrivate returns how many messages it removed, and the toast is
                            // worded from that number. For example, 1 gives "Deleted 1 old private
                            // message" and 0 gives "Auto-delete is on".
                            int gone = Daily.cleanPrivate(activity);
                            toast(gone == 0 ? "Auto-delete is on"
                                    : "Deleted " + gone + " old private message" + (gone == 1 ? "" : "s"));
                            Daily.scheduleNext(activity);
                            activity.refresh();
                        })
                        .setNegativeButton("Cancel", (dd, w) -> {
                            // The box is unticked with loading raised, so the listener does not
                            // treat it as the user turning auto-delete off. The same applies when
                            // the dialog is dismissed with Back.
                            loading = true;
                            on.setChecked(false);
                            loading = false;
                        })
                        .setOnCancelListener(dd -> {
                            loading = true;
                            on.setChecked(false);
                            loading = false;
                        })
                        .show();
            } else {
                prefs.setPrivDeleteOn(false);
                Daily.scheduleNext(activity);
                activity.refresh();
            }
        });
        // The day count is committed when the box loses focus. This is when saveAll may run
        // cleanPrivate for a changed number.
        days.setOnFocusChangeListener((vv, has) -> {
            if (!has) {
                saveAll();
                activity.refresh();
            }
        });
    }

    /**
     * The wording follows the stored flag and count, with the plural handled for 1 day.
     */
    private void refreshAutoDelete() {
        ((TextView) v(R.id.privDeleteStatus)).setText(prefs.privDeleteOn()
                ? "\u2705 Private messages are deleted " + prefs.privDeleteDays() + " day"
                + (prefs.privDeleteDays() == 1 ? "" : "s") + " after they arrive."
                : "Off \u2014 private messages are kept until you delete them.");
    }

    // ---- spam / keyword filters ----
    private void setupSpam() {
        Switch on = v(R.id.spamOn);
        on.setChecked(prefs.spamFiltersOn());
        on.setOnCheckedChangeListener((b, c) -> {
            if (loading) return;
            // The switch is pushed back off when Notification access is missing. That nested
            // change arrives with c false and stores the filters as off before this call returns.
            if (c && !activity.hasPerms()) {
                on.setChecked(false);
                toast("Spam filters need Notification access first (Settings tab \u2192 Setup checklist).");
                return;
            }
            prefs.setSpamFiltersOn(c);
            // The first time filters are turned on with an empty list, the common-phrase picker
            // opens.
            if (c && prefs.spamFilters().isEmpty()) addCommon();
            if (c && !ContactFlags.granted(activity))
                activity.requestPermissions(ContactFlags.PERMS, REQ_PERMS);
            activity.refresh();
        });
        v(R.id.addSpamText).setOnClickListener(x -> addFilter("text"));
        v(R.id.addSpamNumber).setOnClickListener(x -> addFilter("number"));
        v(R.id.addSpamCommon).setOnClickListener(x -> addCommon());

        // Any stored action other than delete, archive or hide, including none, selects the Block
        // button.
        String a = prefs.spamAction();
        ((RadioButton) v("delete".equals(a) ? R.id.spamDelete
                : "archive".equals(a) ? R.id.spamArchive
                : "hide".equals(a) ? R.id.spamHide : R.id.spamBlock)).setChecked(true);
        // These are parallel arrays: index i pairs a button with the action string stored when it
        // is picked.
        int[] ids = {R.id.spamBlock, R.id.spamDelete, R.id.spamArchive, R.id.spamHide};
        String[] acts = {"block", "delete", "archive", "hide"};
        for (int i = 0; i < 4; i++) {
            final String act = acts[i];
            ((RadioButton) v(ids[i])).setOnCheckedChangeListener((b, c) -> {
                // Only the newly checked button writes. The button being unchecked also fires,
                // with c false, and is ignored.
                if (c) {
                    prefs.setSpamAction(act);
                    activity.refresh();
                }
            });
        }
    }

    private void refreshSpam() {
        LinearLayout list = v(R.id.spamList);
        list.removeAllViews();
        // Each filter is a two-element array holding the kind ("number" or "text") and the value.
        List<String[]> f = prefs.spamFilters();
        if (f.isEmpty()) {
            TextView none = new TextView(activity);
            none.setText("No filters yet.");
            list.addView(none);
        }
        for (int i = 0; i < f.size(); i++) {
            String[] filter = f.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(activity);
            label.setText("number".equals(filter[0])
                    ? "\uD83D\uDCDE Number starts with " + filter[1]
                    : "\uD83D\uDD24 \"" + filter[1] + "\"");
            label.setTextSize(15);
            row.addView(label, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button del = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            del.setText("\u2715");
            del.setMinWidth(0);
            del.setMinimumWidth(0);
            del.setTextColor(0xFF1E88E5);
            // idx is the row's position at draw time. The removal reads a fresh list and checks
            // the bound, so an index past its end removes nothing.
            int idx = i;
            del.setOnClickListener(x -> {
                List<String[]> l = prefs.spamFilters();
                if (idx < l.size()) l.remove(idx);
                prefs.setSpamFilters(l);
                activity.refresh();
            });
            row.addView(del);
            list.addView(row);
        }
        TextView status = v(R.id.spamStatus);
        String act = prefs.spamAction();
        // The checks run in order: off first, then missing Notification access, then the screen
        // automation needed for every action except hide. Only then is the filter count shown.
        if (!prefs.spamFiltersOn()) {
            status.setText("Off.");
        } else if (!activity.hasPerms()) {
            status.setText("\u26a0\ufe0f Needs Notification access (Settings tab).");
        } else if (!"hide".equals(act) && !ArchiveService.isOn()) {
            status.setText("\u26a0\ufe0f Block, Delete and Archive need screen automation (Settings tab \u2192 Setup checklist). "
                    + "Until then, matching texts are only hidden.");
        } else {
            status.setText("\u2705 On \u2014 " + f.size() + " filter" + (f.size() == 1 ? "" : "s") + ".");
        }
    }

    private void addFilter(String kind) {
        EditText input = new EditText(activity);
        boolean number = "number".equals(kind);
        input.setHint(number ? "e.g. 878  or  +44" : "e.g. car warranty");
        input.setInputType(number ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        TextView hint = new TextView(activity);
        hint.setText(number
                ? "Texts from numbers starting with this are filtered: an area code (3 digits) or a country code / prefix."
                : "Texts containing these words (anywhere, any case) are filtered.");
        hint.setTextSize(13);
        box.addView(hint);
        box.addView(input);
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(number ? "Filter a number or area code" : "Filter words")
                .setView(box)
                .setPositiveButton("Add", null)   // validated below
                .setNegativeButton("Cancel", null)
                .create();
        // Add's handler is attached after show, so a failed check can return without closing the
        // dialog.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(x -> {
                    String val = input.getText().toString().trim();
                    // For numbers only digits count toward validity: "+44" leaves "44" and passes,
                    // while "+" leaves "" and is rejected. Words need at least 2 characters after
                    // trimming, so "a" is rejected.
                    String ok = number ? val.replaceAll("[^0-9]", "") : val;
                    if (number ? ok.length() < 1 : val.length() < 2) {
                        input.setError(number ? "Type an area code or prefix" : "Type at least 2 letters");
                        return;
                    }
                    List<String[]> l = prefs.spamFilters();
                    l.add(new String[]{kind, val});
                    prefs.setSpamFilters(l);
                    dlg.dismiss();
                    activity.refresh();
                }));
        dlg.show();
    }

    // Bulk-add the built-in common phrases, skipping ones already listed.
    private void addCommon() {
        // Existing filter values are lowercased into have, and only built-in phrases not found
        // there are offered.
        List<String> have = new ArrayList<>();
        for (String[] f : prefs.spamFilters()) have.add(f[1].toLowerCase());
        List<String> fresh = new ArrayList<>();
        for (String c : ReplyLogic.COMMON_SPAM)
            if (!have.contains(c)) fresh.add(c);
        if (fresh.isEmpty()) {
            toast("All the common phrases are already added.");
            return;
        }
        String[] items = fresh.toArray(new String[0]);
        boolean[] sel = new boolean[items.length];
        // Every offered phrase starts ticked, so pressing Add straight away adds them all.
        java.util.Arrays.fill(sel, true);
        new AlertDialog.Builder(activity)
                .setTitle("Common spam phrases")
                .setMultiChoiceItems(items, sel, (d, w, c2) -> sel[w] = c2)
                .setPositiveButton("Add", (d, w) -> {
                    List<String[]> l = prefs.spamFilters();
                    // Only ticked phrases are appended, each as a text filter after the existing
                    // ones.
                    for (int i = 0; i < items.length; i++)
                        if (sel[i]) l.add(new String[]{"text", items[i]});
                    prefs.setSpamFilters(l);
                    activity.refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ---- weekly summary + health check ----
    private void setupSummary() {
        Switch on = v(R.id.summaryOn);
        on.setChecked(prefs.summaryOn());
        on.setOnCheckedChangeListener((b, c) -> {
            if (loading) return;
            prefs.setSummaryOn(c);
            if (c) askPerms(false, true);   // it lands as a notification
            Daily.scheduleNext(activity);
            activity.refresh();
        });
        // The permission request does not wait for an answer, so the summary is posted and the
        // toast shown either way.
        v(R.id.summaryShow).setOnClickListener(x -> {
            askPerms(false, true);
            Daily.showSummary(activity, false);
            toast("Sent to your notifications");
        });
        Switch h = v(R.id.healthOn);
        h.setChecked(prefs.healthOn());
        h.setOnCheckedChangeListener((b, c) -> {
            if (loading) return;
            prefs.setHealthOn(c);
            if (c) askPerms(false, true);
        });
        v(R.id.healthCheck).setOnClickListener(x -> {
            // Health.check runs first. An empty string from currentProblems then means nothing
            // needs attention, and anything else is shown after the warning sign.
            Health.check(activity);
            String probs = Health.currentProblems(activity);
            toast(probs.isEmpty() ? "\u2705 Everything Auto Reply needs is working"
                    : "\u26a0\ufe0f " + probs);
        });
    }

    private void refreshSummary() {
        // An empty summary body reads "Nothing yet.". The start date comes from Stats.since,
        // formatted like "Mon, Jan 6".
        String body = Stats.summary(activity);
        String since = android.text.format.DateFormat.format(
                "EEE, MMM d", Stats.since(activity)).toString();
        ((TextView) v(R.id.summaryNow)).setText("So far this week (since " + since + "):\n"
                + (body.isEmpty() ? "Nothing yet." : body));
        // The summary's "Turn off" changes these outside the screen; loading keeps their
        // listeners from treating the repaint as a tap.
        loading = true;
        ((Switch) v(R.id.summaryOn)).setChecked(prefs.summaryOn());
        ((Switch) v(R.id.healthOn)).setChecked(prefs.healthOn());
        loading = false;
    }

    // ---- backup & restore ----
    private void setupBackup() {
        v(R.id.backupNow).setOnClickListener(x -> backupDialog());
        // The restore picker accepts any file type. Whether the file is a backup is decided only
        // after it is read, through Backup.needsPassword.
        v(R.id.restoreNow).setOnClickListener(x -> activity.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_RESTORE));
        ((TextView) v(R.id.backupStatus)).setText("");
    }

    private void backupDialog() {
        // Typed values are saved first, so Prefs is current before Backup.build runs.
        saveAll();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        CheckBox inc = new CheckBox(activity);
        inc.setText("Include my private inbox");
        box.addView(inc);
        TextView hint = new TextView(activity);
        hint.setTextSize(13);
        hint.setText("A password protects the file (needed to restore it). "
                + "Required when the private inbox is included. Don't forget it \u2014 it can't be recovered.");
        box.addView(hint);
        EditText pw = new EditText(activity);
        pw.setHint("Password (optional)");
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(pw);
        EditText pw2 = new EditText(activity);
        pw2.setHint("Type the password again");
        pw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(pw2);
        // Only the hint changes here. The rule itself is enforced when the save button is pressed.
        inc.setOnCheckedChangeListener((b, c) ->
                pw.setHint(c ? "Password (required)" : "Password (optional)"));
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("\uD83D\uDCBE Back up")
                .setView(box)
                .setPositiveButton("Choose where to save", null)   // validated below
                .setNegativeButton("Cancel", null)
                .create();
        // Rules: with the private inbox included, the password needs 4 or more characters. Without
        // it, an empty password is allowed, but a non-empty one still needs 4. Both boxes must
        // match. For example, "abc" is always rejected, and "" passes only while the box is
        // unticked.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(x -> {
                    String p = pw.getText().toString(), p2 = pw2.getText().toString();
                    if (inc.isChecked() && p.length() < 4) {
                        pw.setError("At least 4 characters");
                        return;
                    }
                    if (!p.isEmpty() && p.length() < 4) {
                        pw.setError("At least 4 characters");
                        return;
                    }
                    if (!p.equals(p2)) {
                        pw2.setError("The passwords don't match");
                        return;
                    }
                    // The choices go into fields because the save location comes back later,
                    // through onResult.
                    pendingPrivate = inc.isChecked();
                    pendingPassword = p;
                    dlg.dismiss();
                    // The suggested file name carries today's date in year-month-day form.
                    String stamp = android.text.format.DateFormat.format("yyyy-MM-dd",
                            System.currentTimeMillis()).toString();
                    activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                            .putExtra(Intent.EXTRA_TITLE, "AutoReply-backup-" + stamp + ".json"), REQ_BACKUP);
                }));
        dlg.show();
    }

    // The two file-picker results.  Returns true if the request was ours.
    @SuppressWarnings("deprecation")
    boolean onResult(int req, int res, Intent data) {
        // Returns false for other request codes so the caller can handle them. A cancelled picker,
        // or one returning no Uri, still returns true and does nothing.
        if (req != REQ_BACKUP && req != REQ_RESTORE) return false;
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        if (req == REQ_BACKUP) {
            // Mode "wt" writes and truncates, so choosing an existing file replaces its contents
            // instead of appending.
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri, "wt")) {
                os.write(Backup.build(activity, pendingPrivate, pendingPassword));
                String line = "\u2705 Backed up " + android.text.format.DateFormat.format(
                        "MMM d, h:mm a", System.currentTimeMillis())
                        + (pendingPrivate ? " (with private inbox)" : "")
                        + (pendingPassword.isEmpty() ? "" : ", password protected");
                ((TextView) v(R.id.backupStatus)).setText(line);
                // substring(2) drops the leading check mark and the space after it, so the log
                // entry starts at "Backed up".
                prefs.addLog("\uD83D\uDCBE " + line.substring(2));
                toast("Backup saved");
            } catch (Exception e) {
                toast("Couldn't save the backup: " + e.getMessage());
            }
            // Cleared after both success and failure, so a later backup starts without a password.
            pendingPassword = "";
            return true;
        }
        // Restore: read the whole file, then decide on the password.
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            pendingRestore = new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            toast("Couldn't open that file: " + e.getMessage());
            return true;
        }
        // A three-way result: null means not a backup, true means a password is needed, and false
        // means none is needed.
        Boolean needs = Backup.needsPassword(pendingRestore);
        if (needs == null) {
            toast("That isn't an Auto Reply backup file.");
        } else if (needs) {
            askRestorePassword();
        } else {
            confirmRestore("");
        }
        return true;
    }

    /**
     * The password is not checked here. confirmRestore passes it to Backup.restore, which signals
     * a mismatch with WrongPassword.
     */
    private void askRestorePassword() {
        EditText pw = new EditText(activity);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.setHint("Backup password");
        LinearLayout box = new LinearLayout(activity);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(pw, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(activity)
                .setTitle("This backup has a password")
                .setView(box)
                .setPositiveButton("Next", (d, w) -> confirmRestore(pw.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmRestore(String password) {
        new AlertDialog.Builder(activity)
                .setTitle("Restore this backup?")
                .setMessage("Your current settings, lists, templates, filters, scheduled texts "
                        + "and History will be replaced with the ones in the backup. "
                        + "If the backup has your private inbox, it replaces the current one too.")
                .setPositiveButton("Restore", (d, w) -> {
                    try {
                        // pendingRestore is cleared only on success. After a wrong password or
                        // another failure it stays set until the next picked file replaces it.
                        String msg = Backup.restore(activity, pendingRestore, password);
                        pendingRestore = null;
                        toast("\u2705 " + msg);
                        // Recreating the activity rebuilds the screen, so the widgets show the
                        // restored values.
                        activity.recreate();
                    } catch (Backup.WrongPassword wp) {
                        toast("Wrong password \u2014 nothing was changed.");
                    } catch (Exception e) {
                        toast("Couldn't restore: " + e.getMessage());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
