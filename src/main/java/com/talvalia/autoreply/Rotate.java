/*
 * Lets each reply rule send one of up to five texts, choosing among its main text and the extra
 * versions stored for it, and also holds the rule's wait before sending. All state lives in the
 * app preferences under keys that end in the rule name, so the editor built by bindEditor and the
 * sending side's call to pick share it without passing anything else around. bindEditor writes the
 * extras, the mode and the wait as the person types. pick reads them at send time, leaves out
 * blank extras, and records the position it chose so the next call can rotate on from it. summary
 * and waitText turn the same stored values back into short text for the editor.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The "Rotate" option: a rule can send one of several texts instead of always the same one.
 * The main text box is version 1; up to 4 extra versions are added under it. Each rule has its
 * own order:
 *
 *  - "order"  : 1 → 2 → 3 → back to 1, so each version gets used in turn.
 *  - "random" : picks one at random, never the same one twice in a row.
 *  - "person" : each person gets the version after the one they got last time.
 *
 * Storage (in the app's preferences):
 *  rot_<rule>        : the extra versions, joined with SEP
 *  rotMode_<rule>    : "order" / "random" / "person"
 *  rotNext_<rule>    : the rotation's position
 *  rotLast_<rule>    : the position sent last
 *  rotP_<rule>_<key> : the position each person got last
 *  delay_<rule>      : seconds to wait before sending the reply; 0 = send straight away.
 *                      Capped at one hour.
 *  delayMin_<rule>   : whether the wait was entered in minutes
 */
public final class Rotate {
    /**
     * Only static members, so no instance is ever made.
     */
    private Rotate() {}

    /**
     * Rule names passed as the rule argument. Each becomes the end of that rule's preference keys,
     * for example rot_reply or delay_missed.
     */
    public static final String BDAY = "bday";
    public static final String CALLTEXT = "callText";
    public static final String DRIVE = "drive";
    public static final String MISSED = "missed";
    public static final String REPLY = "reply";
    public static final String UNKNOWN = "unknown";
    public static final String VACATION = "vacation";

    /**
     * Values stored under rotMode_<rule>. pick takes its in-order branch for any value that is not
     * RANDOM or PERSON, and also for PERSON when no number is given.
     */
    public static final String ORDER = "order";
    public static final String RANDOM = "random";
    public static final String PERSON = "person";

    /** Up to this many versions in all, the main text included. */
    public static final int MAX = 5;
    /**
     * One generator shared by every call in random mode.
     */
    private static final Random RNG = new Random();

    /**
     * Every read and write goes through the preferences object from Prefs.raw, so the editor and
     * pick always see each other's changes.
     */
    private static SharedPreferences sp(Context c) {
        return new Prefs(c).raw();
    }

    /** The extra versions, beyond the main text. Empty = no rotation. */
    public static java.util.List<String> extras(Context c, String rule) {
        // No stored string gives an empty list; an empty one is a single blank version, so the
        // first "Add another version" is kept.
        java.util.List<String> out = new ArrayList<>();
        String raw = sp(c).getString("rot_" + rule, null);
        // Splitting with limit -1 keeps empty entries, trailing ones included, so "a" + SEP + ""
        // reads back as ["a", ""]. Blank versions stay in this list and are only left out later by
        // pick and summary.
        if (raw != null) for (String s : raw.split(SEP, -1)) out.add(s);
        return out;
    }
    /**
     * Joined on by setExtras and split on by extras, so both must use this same value.
     */
    private static final String SEP = "\n\u001e\n";

    public static void setExtras(Context c, String rule, java.util.List<String> texts) {
        // Overwrites the whole stored list. Callers therefore read the list, change it, and write
        // all of it back.
        if (texts.isEmpty()) sp(c).edit().remove("rot_" + rule).apply();
        else sp(c).edit().putString("rot_" + rule, String.join(SEP, texts)).apply();
    }

    public static String mode(Context c, String rule) {
        // A rule with no stored mode rotates per person.
        return sp(c).getString("rotMode_" + rule, PERSON);
    }
    public static void setMode(Context c, String rule, String m) {
        sp(c).edit().putString("rotMode_" + rule, m).apply();
    }

    /** Seconds to wait before sending. 0 = immediately. */
    public static int delaySec(Context c, String rule) {
        return sp(c).getInt("delay_" + rule, 0);
    }
    public static void setDelaySec(Context c, String rule, int s) {
        // Clamped to 0–3600 seconds: -5 stores 0 and 5000 stores 3600.
        sp(c).edit().putInt("delay_" + rule, Math.max(0, Math.min(3600, s))).apply();
    }

    /**
     * Which unit the person last used to enter the wait. When none is stored, a wait that is a
     * whole number of minutes reads as minutes.
     */
    static boolean delayInMinutes(Context c, String rule) {
        int s = delaySec(c, rule);
        // A stored flag always wins. Without one, 120 reads as minutes, while 90 and 0 read as
        // seconds.
        return sp(c).getBoolean("delayMin_" + rule, s > 0 && s % 60 == 0);
    }

    /**
     * What pick returns. version is the number the editor shows next to the box, not the position
     * among the usable texts, because blank extras are skipped.
     */
    public static final class Pick {
        /** The text to send. */
        public final String text;
        /** 1 = main, 2.. = an extra version. */
        public final int version;
        /** Total versions this time. 1 = no rotation. */
        public final int count;
        Pick(String t, int v, int n) { text = t; version = v; count = n; }

        /** " (version 2)" when there's more than one version. Empty when there isn't. */
        public String tag() { return count > 1 ? " (version " + version + ")" : ""; }
    }

    /**
     * Choose the version to send.
     *
     * When a rule has no extra versions, this is just "send the main text", so any rule, even
     * one never touched, works.
     */
    public static Pick pick(Context c, String rule, String main, String number) {
        // all holds the usable texts and idx holds their editor version numbers at the same
        // positions. The 0-based positions into all are what the preferences store.
        java.util.List<String> all = new ArrayList<>();
        java.util.List<Integer> idx = new ArrayList<>();
        all.add(main); idx.add(1);
        java.util.List<String> ex = extras(c, rule);
        // Only the first four extras are read, keeping the total at MAX. A blank one is skipped
        // but still uses up its number, so extras ["", "b"] give "b" as version 3 with n = 2.
        for (int i = 0; i < ex.size() && i < 4; i++) {
            if (ex.get(i).trim().isEmpty()) continue;
            all.add(ex.get(i)); idx.add(i + 2);
        }
        int n = all.size();
        // With no usable extras, nothing is read or written for the rule and the main text goes
        // out as version 1.
        if (n == 1) return new Pick(main, 1, 1);

        SharedPreferences sp = sp(c);
        String mode = mode(c, rule);
        int pos;

        if (RANDOM.equals(mode)) {
            // Never the same one twice in a row. With 2 versions that means they alternate.
            int last = sp.getInt("rotLast_" + rule, -1);
            pos = RNG.nextInt(n);
            // On a clash, moves forward between 1 and n-1 places, which can land on any other
            // position. Example: n = 3, last = 1, pos = 1 gives 1 + 1 + (0 or 1) = 2 or 3, and mod
            // 3 that is 2 or 0.
            if (pos == last) pos = (pos + 1 + RNG.nextInt(n - 1)) % n;
        } else if (PERSON.equals(mode) && number != null) {
            String key = "rotP_" + rule + "_" + personKey(number);
            int assigned = sp.getInt(key, -1);
            // First time seeing them — take the next one in turn, so several new people
            // in a row don't all land on the same text. After that, the one after theirs.
            pos = (assigned < 0 ? sp.getInt("rotNext_" + rule, 0) : assigned + 1) % n;
            sp.edit().putInt(key, pos)
              .putInt("rotNext_" + rule, (sp.getInt("rotNext_" + rule, 0) + 1) % 1000)
              .apply();
        } else {
            // Down the list in order, however many people in between.
            pos = sp.getInt("rotNext_" + rule, 0) % n;
            // Stored already reduced mod n: with n = 3, position 2 stores 0.
            sp.edit().putInt("rotNext_" + rule, (pos + 1) % n).apply();
        }

        // Written in every mode, so after a switch to random the version that was sent last is
        // still avoided.
        sp.edit().putInt("rotLast_" + rule, pos).apply();
        return new Pick(all.get(pos), idx.get(pos), n);
    }

    /** The normalized number; short or non-numeric senders are keyed by their trimmed, lowercased text. */
    private static String personKey(String n) {
        // Whatever ReplyLogic.normalize returns is used when it is 7 or more characters long.
        // Otherwise the raw text, trimmed and lowercased, is the key, so "ABC " and "abc" count as
        // the same sender.
        String d = ReplyLogic.normalize(n);
        return d.length() >= 7 ? d : n.trim().toLowerCase();
    }

    /** "2 min", "1 min", "30 sec". */
    public static String waitText(int sec) {
        // 120 gives "2 min", 90 gives "90 sec" and 0 gives "0 min"; summary never shows the last,
        // because it handles 0 itself.
        return sec % 60 == 0 ? (sec / 60) + " min" : sec + " sec";
    }

    /**
     * Fills the extras section of a rule: a summary of what will send, the wait, the extra
     * versions with an Add button and the order picker.
     */
    public static void bindEditor(Activity a, int barId, String rule, boolean showDelay) {
        LinearLayout bar = a.findViewById(barId);
        // If the layout has no such view, nothing is built.
        if (bar == null) return;
        // Emptied first, so calling this again rebuilds the section instead of adding a second
        // copy.
        bar.removeAllViews();
        bar.setOrientation(LinearLayout.VERTICAL);

        TextView summary = muted(a, "");
        summary.setPadding(0, dp(a, 2), 0, 0);
        bar.addView(summary);
        // show reads the stored values again, so each save path calls it after writing.
        Runnable show = () -> summary.setText(summary(a, rule, showDelay));

        // Wait
        if (showDelay) {
            bar.addView(heading(a, "⏱ Wait before sending"));
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            EditText n = new EditText(a);
            n.setInputType(InputType.TYPE_CLASS_NUMBER);
            n.setGravity(Gravity.CENTER);
            n.setMinWidth(dp(a, 64));
            boolean inMin = delayInMinutes(a, rule);
            // Stored in seconds, shown in whichever unit it was saved in.
            int stored = delaySec(a, rule);
            // Example: 180 stored seconds with the minutes flag shows 3.
            n.setText(String.valueOf(inMin ? stored / 60 : stored));
            RadioGroup unit = new RadioGroup(a);
            unit.setOrientation(LinearLayout.HORIZONTAL);
            RadioButton rs = new RadioButton(a), rm = new RadioButton(a);
            rs.setText("seconds   "); rm.setText("minutes");
            rs.setId(View.generateViewId()); rm.setId(View.generateViewId());
            unit.addView(rs); unit.addView(rm);
            (inMin ? rm : rs).setChecked(true);

            Runnable save = () -> {
                // Empty or non-numeric text is saved as 0.
                int v; try { v = Integer.parseInt(n.getText().toString().trim()); } catch (Exception e) { v = 0; }
                boolean mins = rm.isChecked();
                // Save the unit alongside the value, so the wait reads back in the unit it was
                // entered in.
                sp(a).edit().putBoolean("delayMin_" + rule, mins).apply();
                // Minutes are turned into seconds and then clamped: 75 minutes gives 4500, which
                // is stored as 3600.
                setDelaySec(a, rule, mins ? v * 60 : v);
                show.run();
            };
            // Attached only after the stored value is filled in, so filling the box does not write
            // it straight back. The unit listener below is set after the radio is checked, for the
            // same reason.
            n.addTextChangedListener(watcher(save));
            unit.setOnCheckedChangeListener((g, id) -> save.run());
            row.addView(n); row.addView(unit);
            bar.addView(row);
            bar.addView(muted(a, "0 = send right away (up to 60 min). If you open, read or answer the "
                    + "text during the wait, Auto Reply skips its reply."));
        }

        // Versions
        bar.addView(heading(a, "💬 More versions (the box above is version 1)"));
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        bar.addView(list);
        Button add = new Button(a, null, 0, R.style.Link);
        add.setText("+ Add another version");
        bar.addView(add);

        // Order
        bar.addView(heading(a, "🔁 Rotate"));
        RadioGroup modes = new RadioGroup(a);
        String[][] opts = {{ORDER, "In order (1 → 2 → 3 → 1…)"}, {RANDOM, "Random"},
                           {PERSON, "Different for each person (no repeats to the same person)"}};
        String cur = mode(a, rule);
        for (String[] o : opts) {
            RadioButton r = new RadioButton(a);
            r.setId(View.generateViewId());
            r.setText(o[1]); r.setTag(o[0]);
            modes.addView(r);
            // If the stored mode is none of the three, no button starts out checked.
            if (o[0].equals(cur)) r.setChecked(true);
        }
        modes.setOnCheckedChangeListener((g, id) -> {
            View picked = g.findViewById(id);
            // The tag carries the stored mode value; the text is only the label.
            if (picked != null) setMode(a, rule, (String) picked.getTag());
            show.run();
        });
        bar.addView(modes);

        // A one-element array lets build call itself again from the delete buttons' listeners.
        Runnable[] build = new Runnable[1];
        build[0] = () -> {
            list.removeAllViews();
            java.util.List<String> ex = extras(a, rule);
            for (int i = 0; i < ex.size(); i++) {
                // Each listener keeps its slot index and reads the stored list again, writing only
                // if that slot still exists.
                final int slot = i;
                LinearLayout r = new LinearLayout(a);
                r.setOrientation(LinearLayout.HORIZONTAL);
                r.setGravity(Gravity.TOP);
                EditText e = new EditText(a);
                e.setHint("Version " + (i + 2));
                e.setText(ex.get(i));
                e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                e.setLayoutParams(new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Added after setText, so a rebuild does not write every box back to storage.
                e.addTextChangedListener(watcher(() -> {
                    java.util.List<String> cur2 = extras(a, rule);
                    if (slot < cur2.size()) { cur2.set(slot, e.getText().toString()); setExtras(a, rule, cur2); }
                    show.run();
                }));
                Button del = new Button(a, null, 0, R.style.Link);
                del.setText("✕");
                del.setContentDescription("Remove version " + (i + 2));
                del.setOnClickListener(v -> {
                    java.util.List<String> cur2 = extras(a, rule);
                    // Removing shifts the later versions up one. The rebuild then gives them fresh
                    // numbers and slots.
                    if (slot < cur2.size()) cur2.remove(slot);
                    setExtras(a, rule, cur2);
                    build[0].run();
                });
                r.addView(e); r.addView(del);
                list.addView(r);
            }
            // Four extras plus the main text make MAX, so the Add button hides at four.
            add.setVisibility(ex.size() >= 4 ? View.GONE : View.VISIBLE);
            modes.setVisibility(ex.isEmpty() ? View.GONE : View.VISIBLE);
            // The view just before modes is the "Rotate" heading added right before it, and it is
            // hidden along with the picker when there are no extras. Putting another view between
            // the two would hide that view instead.
            bar.getChildAt(bar.indexOfChild(modes) - 1)
               .setVisibility(ex.isEmpty() ? View.GONE : View.VISIBLE);
            show.run();
        };
        add.setOnClickListener(v -> {
            java.util.List<String> cur2 = extras(a, rule);
            // Guards against going past four extras even if the button is tapped before it hides.
            if (cur2.size() >= 4) return;
            cur2.add("");
            setExtras(a, rule, cur2);
            build[0].run();
            // The last row is the one just added; its first child is the new empty box, which gets
            // the focus.
            View last = list.getChildAt(list.getChildCount() - 1);
            if (last instanceof LinearLayout) ((LinearLayout) last).getChildAt(0).requestFocus();
        });
        build[0].run();
    }

    static String summary(Context c, String rule, boolean showDelay) {
        int n = 1;
        // Blank extras are left out, as pick does.
        for (String t : extras(c, rule)) if (!t.trim().isEmpty()) n++;
        String mode = mode(c, rule);
        String s = n == 1 ? "1 version"
                : n + " versions, " + (ORDER.equals(mode) ? "in order"
                        : RANDOM.equals(mode) ? "random" : "different for each person");
        if (showDelay) {
            int d = delaySec(c, rule);
            s += " · " + (d == 0 ? "sends right away" : "waits " + waitText(d));
        }
        return s;
    }

    private static TextView heading(Context a, String t) {
        TextView h = new TextView(a);
        h.setText(t);
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        h.setTypeface(h.getTypeface(), android.graphics.Typeface.BOLD);
        h.setPadding(0, dp(a, 10), 0, dp(a, 2));
        return h;
    }

    private static TextView muted(Context a, String t) {
        TextView m = new TextView(a, null, 0, R.style.Muted);
        m.setText(t);
        return m;
    }

    /**
     * Only afterTextChanged runs the action, once for each edit.
     */
    private static TextWatcher watcher(Runnable r) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { r.run(); }
        };
    }

    private static int dp(Context c, int v) {
        // Turns dp into pixels for this screen's density, rounded to whole pixels.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
