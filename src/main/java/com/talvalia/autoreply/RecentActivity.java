/*
 * Builds and redraws a list of recent log entries inside a host Activity, with sort and filter
 * pills, day headers that fold, paging in steps of 200, and an auto-delete settings box. bind must
 * run first: it stores the Activity, Prefs and views in static fields, builds the control card,
 * then calls render. render reads every entry from Prefs, sorts each into a kind, counts per
 * filter, filters and orders them, and hands the result to drawBlocks, which lays out day headers
 * and coloured blocks. Every sort, filter, fold, paging or auto-delete choice changes static state
 * or SharedPreferences and then calls render again, so each click redraws the whole list.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and methods, so one bound screen is drawn at a time and a later bind
 * replaces the views of an earlier one.
 */
public final class RecentActivity {

    private RecentActivity() {}

    /**
     * The order here is the order of the filter pills. Apart from All, these are exactly the names
     * kind can return, so the per-filter counts never gain extra keys.
     */
    static final String[] FILTERS = {"All", "Texts", "Calls", "Blocked", "Private", "Other"};

    private static Activity act;
    private static Prefs prefs;
    private static TextView logView;
    private static LinearLayout rowsView;

    private static LinearLayout autoBody;
    private static TextView autoRight;

    /**
     * Day keys in yyyy-MM-dd form whose blocks are hidden. They live only in memory, so folds last
     * across renders but not across process restarts.
     */
    private static final Set<String> folded = new HashSet<>();

    // How many entries to draw right now. Grows in steps
    // of 200 when the bottom button is used.
    private static int showing = 200;

    private static final List<TextView> sortBtns = new ArrayList<>();
    private static final List<TextView> filterBtns = new ArrayList<>();

    private static SharedPreferences sp() {
        return prefs.raw();
    }

    private static boolean oldestFirst() {
        return sp().getBoolean("raOldest", false);
    }

    private static String filter() {
        return sp().getString("raFilter", "All");
    }

    /**
     * Clearing the card and both pill lists before rebuilding lets bind be called again without
     * doubling the pills. Each sort or filter click resets showing to 200, so a new view always
     * starts on its first page.
     */
    public static void bind(Activity a, Prefs p, int autoDeleteCard, TextView log) {
        act     = a;
        prefs   = p;
        logView = log;
        rowsView = a.findViewById(R.id.logRows);

        LinearLayout card = a.findViewById(autoDeleteCard);
        if (card == null) return;
        card.removeAllViews();
        card.setOrientation(LinearLayout.VERTICAL);
        sortBtns.clear();
        filterBtns.clear();

        // Row 1: sort order.
        LinearLayout sortRow = row(a);
        sortBtns.add(pill(a, "\u2193 Newest first", v -> {
            sp().edit().putBoolean("raOldest", false).apply();
            showing = 200;
            render();
        }));
        sortBtns.add(pill(a, "\u2191 Oldest first", v -> {
            sp().edit().putBoolean("raOldest", true).apply();
            showing = 200;
            render();
        }));
        for (TextView t : sortBtns) sortRow.addView(t);
        card.addView(sortRow);

        // Filter pills scroll sideways so they keep a fixed size
        // instead of squashing to fit beside each other.
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = row(a);
        for (String f : FILTERS) {
            // The loop variable f is a fresh effectively-final value on each pass, so each lambda
            // saves its own filter name. The same name goes into the tag, which render reads back
            // to label and style the pill.
            TextView t = pill(a, f, v -> {
                sp().edit().putString("raFilter", f).apply();
                showing = 200;
                render();
            });
            t.setTag(f);
            filterBtns.add(t);
            filterRow.addView(t);
        }
        hs.addView(filterRow);
        card.addView(hs);

        // Row 3: auto-delete box.
        card.addView(autoBox(a));

        render();
    }

    // -- render -----------------------------------------

    public static void render() {
        // Nothing is drawn before bind has stored the Activity and the empty-state TextView.
        if (act == null || logView == null) return;
        Prefs.pruneLogIfDue(act);

        List<String[]> all = prefs.logEntries();   // newest-first
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String f : FILTERS) counts.put(f, 0);
        List<String[]> shown = new ArrayList<>();
        String f = filter();

        // Counts cover every entry whatever the current filter, so each pill shows its full total.
        // For example, 3 texts and 2 calls give All 5, Texts 3 and Calls 2 even while Calls is
        // selected.
        for (String[] e : all) {
            String k = kind(textOf(e[1]));
            counts.merge("All", 1, Integer::sum);
            counts.merge(k, 1, Integer::sum);
            if ("All".equals(f) || k.equals(f)) shown.add(e);
        }
        // The entries arrive newest-first, so reversing the already filtered list is enough for
        // oldest-first.
        if (oldestFirst()) Collections.reverse(shown);

        drawBlocks(shown, f);

        // Sort pills.
        for (TextView t : sortBtns)
            style(t, t.getText().toString().startsWith("\u2191") == oldestFirst() ? "sel" : "plain");

        // Filter pills with counts.
        for (TextView t : filterBtns) {
            String fk = (String) t.getTag();
            t.setText(fk + "  " + counts.get(fk));
            style(t, ((fk.equals(f)) ? "on:" : "off:") + fk);
            // Unselected filter pills are dimmed only while a single kind is chosen. With All
            // selected every pill stays at full opacity.
            t.setAlpha(fk.equals(f) || "All".equals(f) ? 1f : 0.55f);
        }

        if (autoRight != null) refreshAutoHeader();
    }

    /**
     * With no entries, the single log TextView shows an empty message in place of the rows.
     * Otherwise that view is hidden and the rows container is filled.
     */
    private static void drawBlocks(List<String[]> entries, String f) {
        if (rowsView == null) return;
        rowsView.removeAllViews();
        if (entries.isEmpty()) {
            logView.setVisibility(View.VISIBLE);
            logView.setText("All".equals(f) ? "Nothing yet." : "Nothing in " + f + ".");
            return;
        }
        logView.setVisibility(View.GONE);

        SimpleDateFormat dk = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, Integer> dayCounts = new HashMap<>();
        List<String> days = new ArrayList<>();
        // Day counts are taken over all entries, not just the first showing ones, so a header
        // shows the day's full total even when the page cuts that day short.
        for (String[] e : entries) {
            String d = dk.format(new Date(time(e)));
            dayCounts.merge(d, 1, Integer::sum);
            days.add(d);
        }

        int limit = Math.min(entries.size(), showing);
        String lastDay = null;
        // Headers are added only when the day key changes, which relies on the list already being
        // in time order. Folded entries still use up the limit, so folding a day does not pull
        // later entries onto the page.
        for (int i = 0; i < limit; i++) {
            String d = days.get(i);
            if (!d.equals(lastDay)) {
                rowsView.addView(dayHeader(d, dayCounts.get(d)));
                lastDay = d;
            }
            if (!folded.contains(d)) rowsView.addView(block(entries.get(i)));
        }
        // Example: 450 entries with showing at 200 leave rest 250, giving "Show 200 more (250
        // older)". The word becomes "newer" in oldest-first order, since the hidden tail then
        // holds the later entries.
        if (entries.size() > limit) {
            int rest = entries.size() - limit;
            TextView more = pill(act, "Show " + Math.min(200, rest) + " more  ("
                            + rest + " " + (oldestFirst() ? "newer" : "older") + ")",
                    v -> { showing += 200; render(); });
            style(more, "plain");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(0, dp(act, 6), 0, dp(act, 4));
            rowsView.addView(more, lp);
        }
    }

    /**
     * A timestamp that is not a number is treated as the current time, so such an entry is placed
     * under today instead of stopping the render.
     */
    private static long time(String[] e) {
        try { return Long.parseLong(e[0]); } catch (Exception x) { return System.currentTimeMillis(); }
    }

    private static View dayHeader(String day, int count) {
        Activity a = act;
        boolean isFolded = folded.contains(day);
        LinearLayout r = new LinearLayout(a);
        r.setPadding(dp(a, 2), dp(a, 10), dp(a, 2), dp(a, 4));
        TextView left = new TextView(a);
        left.setText((isFolded ? "\u25b8 " : "\u25be ") + dayLabel(day));
        left.setTextSize(13);
        left.setTypeface(Typeface.DEFAULT_BOLD);
        left.setAlpha(0.75f);
        r.addView(left, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView right = new TextView(a);
        right.setText(count + (count == 1 ? " event" : " events"));
        right.setTextSize(12);
        right.setAlpha(0.6f);
        r.addView(right);
        // The click flips the day in or out of folded. remove returns false when the day was not
        // folded, and the day is then added.
        r.setOnClickListener(v -> {
            if (!folded.remove(day)) folded.add(day);
            render();
        });
        r.setContentDescription(dayLabel(day) + ", " + count + " events, "
                + (isFolded ? "folded, tap to open" : "tap to fold"));
        return r;
    }

    /**
     * Yesterday is found by going back 24 hours from now. The year is shown only when the first
     * four characters differ from today's year. If the key cannot be parsed, the raw key is
     * returned unchanged.
     */
    private static String dayLabel(String day) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = in.parse(day);
            String today = in.format(new Date());
            String yest  = in.format(new Date(System.currentTimeMillis() - 86_400_000L));
            String thisYear = day.substring(0, 4).equals(today.substring(0, 4)) ? "EEE, MMM d" : "EEE, MMM d, yyyy";
            String rest = new SimpleDateFormat(thisYear, Locale.US).format(d);
            if (day.equals(today)) return "Today \u00b7 " + rest;
            if (day.equals(yest))  return "Yesterday \u00b7 " + rest;
            return rest;
        } catch (Exception x) { return day; }
    }

    // One entry as a little block: time on the left, text on the
    // right, on a background that means what kind it is, with a
    // stronger bar on the left edge for the same reason.
    private static View block(String[] e) {
        // The colour array is indexed as its comment on colors describes: 0 or 3 for the card
        // background in light or dark, 1 for the left bar, and 2 or 4 for the time label.
        Activity a = act;
        boolean dark = Themes.isDark(a);
        String text = textOf(e[1]);
        String k = kind(text);
        int[] c = colors(k);

        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Look.r(dp(a, 8)));
        bg.setColor(dark ? c[3] : c[0]);
        b.setBackground(bg);
        b.setPadding(dp(a, 8), dp(a, 7), dp(a, 8), dp(a, 7));

        View bar = new View(a);
        GradientDrawable bd = new GradientDrawable();
        bd.setCornerRadius(Look.r(dp(a, 2)));
        bd.setColor(c[1]);
        bar.setBackground(bd);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(a, 4), -1);
        blp.setMarginEnd(dp(a, 8));
        b.addView(bar, blp);

        TextView time = new TextView(a);
        time.setText(new SimpleDateFormat("h:mm a", Locale.US).format(new Date(time(e))));
        time.setTextSize(12);
        time.setTypeface(Typeface.DEFAULT_BOLD);
        time.setTextColor(dark ? c[4] : c[2]);
        time.setMinWidth(dp(a, 64));
        b.addView(time);

        TextView body = new TextView(a);
        body.setText(text);
        body.setTextSize(13);
        body.setTextColor(dark ? 0xFFF1EFE8 : 0xFF2C2C2A);
        b.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));

        // Long-press copies the entry's whole stored text e[1], not the shorter text shown, and
        // returns true so the press counts as handled.
        b.setOnLongClickListener(v -> {
            ClipboardManager cm = a.getSystemService(ClipboardManager.class);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("activity", e[1]));
            Toast.makeText(a, "Copied", Toast.LENGTH_SHORT).show();
            return true;
        });

        // The extra outer layout adds space below each block through padding, which keeps the
        // block's own background from covering the gap.
        LinearLayout wrap = new LinearLayout(a);
        wrap.setPadding(0, 0, 0, dp(a, 4));
        wrap.addView(b, new LinearLayout.LayoutParams(-1, -2));
        return wrap;
    }

    // Drops a leading "time \u2014 " part, if there is one.
    private static String textOf(String s) {
        int i = s.indexOf("  \u2014  ");
        return i >= 0 ? s.substring(i + 5) : s;
    }

    // -- auto-delete -----------------------------------

    private static View autoBox(Activity a) {
        boolean dark = Themes.isDark(a);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Look.r(dp(a, 10)));
        bg.setStroke(Math.max(1, dp(a, 1)), dark ? 0x66FFFFFF : 0x44000000);
        box.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.setMargins(0, dp(a, 4), 0, dp(a, 8));
        box.setLayoutParams(blp);

        LinearLayout head = new LinearLayout(a);
        head.setPadding(dp(a, 12), dp(a, 9), dp(a, 12), dp(a, 9));
        TextView l = new TextView(a);
        l.setText("\u23f1 Auto-delete");
        l.setTextSize(14);
        l.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(l, new LinearLayout.LayoutParams(0, -2, 1f));
        autoRight = new TextView(a);
        autoRight.setTextSize(13);
        autoRight.setAlpha(0.7f);
        head.addView(autoRight);
        box.addView(head);

        autoBody = new LinearLayout(a);
        autoBody.setOrientation(LinearLayout.VERTICAL);
        autoBody.setPadding(dp(a, 12), 0, dp(a, 12), dp(a, 10));
        box.addView(autoBody);

        boolean open = sp().getBoolean("raAutoOpen", false);
        autoBody.setVisibility(open ? View.VISIBLE : View.GONE);
        // The body is filled each time it opens, so the per-option line counts are taken fresh and
        // not kept from an earlier opening.
        head.setOnClickListener(v -> {
            boolean on = autoBody.getVisibility() != View.VISIBLE;
            sp().edit().putBoolean("raAutoOpen", on).apply();
            autoBody.setVisibility(on ? View.VISIBLE : View.GONE);
            if (on) fillAuto();
            refreshAutoHeader();
        });
        if (open) fillAuto();
        refreshAutoHeader();
        return box;
    }

    private static void refreshAutoHeader() {
        boolean open = autoBody != null && autoBody.getVisibility() == View.VISIBLE;
        autoRight.setText(EventLog.autoLabel(autoDays(prefs)) + (open ? "  \u25be" : "  \u25b8"));
    }

    /**
     * A missing setting reads as 0, which fillAuto labels as keeping everything.
     */
    static int autoDays(Prefs p) {
        return p.raw().getInt("logAutoDays", 0);
    }

    private static void fillAuto() {
        Activity a = act;
        autoBody.removeAllViews();

        TextView note = new TextView(a);
        note.setText("Recent activity lines older than this delete themselves "
                + "(checked once a day). None keeps everything. Separate from "
                + "the Event log, which keeps its own copy.");
        note.setTextSize(12);
        note.setAlpha(0.75f);
        note.setPadding(0, 0, 0, dp(a, 4));
        autoBody.addView(note);

        RadioGroup group = new RadioGroup(a);
        int selected = autoDays(prefs);
        // Each option's count is worked out once per fill and captured in its listener, so choose
        // and its dialog show the same number the button showed.
        for (int i = 0; i < EventLog.AUTO_DAYS.length; i++) {
            int days = EventLog.AUTO_DAYS[i];
            int count = prefs.countLogOlderThan(days);
            RadioButton rb = new RadioButton(a);
            rb.setId(View.generateViewId());
            rb.setText(days == 0 ? "None \u2014 keep everything"
                    : "Older than " + EventLog.AUTO_LABELS[i] + "   (" + count + " line"
                            + (count == 1 ? "" : "s") + ")");
            rb.setChecked(days == selected);
            rb.setOnClickListener(v -> choose(days, count));
            group.addView(rb);
        }
        autoBody.addView(group);
    }

    private static void choose(int days, int count) {
        Runnable apply = () -> {
            // logPrunedDay is removed in the same edit, and pruneLogIfDue then runs at once, to
            // match the dialog's promise that old lines go now and not at the next daily check.
            // The options and the list are then redrawn with the new counts.
            sp().edit().putInt("logAutoDays", days).remove("logPrunedDay").apply();
            Prefs.pruneLogIfDue(act);
            fillAuto();
            render();
        };
        // No confirmation is asked when None is chosen or nothing would be deleted. Cancel and
        // dismiss both refill the options, so the radio button that was tapped goes back to the
        // saved choice.
        if (days <= 0 || count <= 0) { apply.run(); return; }
        new AlertDialog.Builder(act)
                .setTitle("Delete " + count + " line" + (count == 1 ? "" : "s") + " from Recent activity now?")
                .setMessage("Lines older than " + EventLog.autoLabel(days) + " are removed "
                        + "now, and from then on once a day. The Event log keeps its own copy.")
                .setPositiveButton("Delete them", (d, w) -> apply.run())
                .setNegativeButton("Cancel", (d, w) -> fillAuto())
                .setOnCancelListener(d -> fillAuto())
                .show();
    }

    // -- kinds & colours --------------------------------

    static String kind(String line) {
        // The text is given the timestamp-and-separator prefix that textOf strips before
        // EventLog.category reads it. Any category outside the four listed collapses to Other.
        String c = EventLog.category("0000-00-00 00:00:00  \u2014  " + line);
        switch (c) {
            case "Texts": case "Calls": case "Private": case "Blocked": return c;
            default: return "Other";
        }
    }

    // {card, accent, label, dark card, dark accent} per kind.
    static int[] colors(String k) {
        // Any name not listed, including Other, gets the grey set, so callers always get five
        // colours.
        switch (k) {
            case "Texts":   return new int[]{0xFFE6F1FB, 0xFF378ADD, 0xFF185FA5, 0xFF0C2A47, 0xFF85B7EB};
            case "Calls":   return new int[]{0xFFE1F5EE, 0xFF1D9E75, 0xFF0F6E56, 0xFF06352B, 0xFF5DCAA5};
            case "Private": return new int[]{0xFFEEEDFE, 0xFF7F77DD, 0xFF534AB7, 0xFF27234F, 0xFFAFA9EC};
            case "Blocked": return new int[]{0xFFFCEBEB, 0xFFE24B4A, 0xFFA32D2D, 0xFF4A1616, 0xFFF09595};
            default:        return new int[]{0xFFF1EFE8, 0xFF888780, 0xFF5F5E5A, 0xFF2C2C2A, 0xFFB4B2A9};
        }
    }

    // -- widgets ----------------------------------------

    private static LinearLayout row(Activity a) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, dp(a, 4), 0, dp(a, 2));
        return r;
    }

    private static TextView pill(Activity a, String text, View.OnClickListener onClick) {
        TextView b = new TextView(a);
        b.setText(text);
        b.setTextSize(13);
        b.setSingleLine(true);
        b.setPadding(dp(a, 12), dp(a, 5), dp(a, 12), dp(a, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(dp(a, 6));
        b.setLayoutParams(lp);
        b.setOnClickListener(onClick);
        return b;
    }

    /**
     * how is sel, plain, or on: or off: followed by a filter name. All uses black or white in
     * place of a kind colour, while other kinds take their fill, border and text from colors.
     */
    private static void style(TextView b, String how) {
        boolean dark = Themes.isDark(act);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Look.r(dp(act, 18)));
        // The border is at least one pixel even on screens where 1dp rounds down to zero.
        int bs = Math.max(1, dp(act, 1));
        if (how.equals("sel")) {
            int border = dark ? 0xFF64B5F6 : 0xFF1565C0;
            bg.setColor(dark ? 0xFF0C2A47 : 0xFFE6F1FB);
            bg.setStroke(bs, border);
            b.setTextColor(border);
            b.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (how.equals("plain")) {
            bg.setColor(Color.TRANSPARENT);
            bg.setStroke(bs, dark ? 0x66FFFFFF : 0x44000000);
            b.setTextColor(dark ? 0xFFE0E0E0 : 0xFF212121);
            b.setTypeface(Typeface.DEFAULT);
        } else {
            boolean on = how.startsWith("on:");
            String k = how.substring(how.indexOf(':') + 1);
            if ("All".equals(k)) {
                if (on) {
                    bg.setColor(dark ? 0xFFEFEFEF : 0xFF191919);
                    b.setTextColor(dark ? 0xFF191919 : 0xFFFFFFFF);
                } else {
                    bg.setColor(Color.TRANSPARENT);
                    bg.setStroke(bs, dark ? 0x66FFFFFF : 0x44000000);
                    b.setTextColor(dark ? 0xFFE0E0E0 : 0xFF212121);
                }
            } else {
                int[] c = colors(k);
                if (on) { bg.setColor(c[1]); b.setTextColor(0xFFFFFFFF); }
                else {
                    bg.setColor(dark ? c[3] : c[0]);
                    bg.setStroke(bs, c[1]);
                    b.setTextColor(dark ? c[4] : c[2]);
                }
            }
            b.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        b.setBackground(bg);
    }

    /**
     * Scales dp by the screen density and rounds. For example, 6dp at density 2.75 is 16.5, which
     * rounds to 17 pixels.
     */
    private static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
