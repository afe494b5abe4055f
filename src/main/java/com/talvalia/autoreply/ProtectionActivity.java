/*
 * Builds a screen that counts protective events from the Event log over a chosen period and shows
 * them as a headline total, coloured tiles, a daily bar chart and a short list of entries. Each
 * log line is split into a timestamp (timeOf) and a message (textOf), and kind() maps the message
 * to a key in KINDS, or to null when it is not counted. counts(), total() and line() are static
 * and need only a Context. The activity recomputes everything in draw(), which rebuilds the whole
 * view tree whenever the period changes. The chosen period is kept in the "protRange" preference.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One screen showing what each layer stopped over a chosen period, as coloured
 * tiles you can tap to see the lines behind them.
 *
 * Reads the Event log rather than keeping its own tally, so it can only ever match
 * what the log shows.
 */
public class ProtectionActivity extends Activity {
    /**
     * The vertical container inside the ScrollView; draw() empties and refills it, so sections
     * appear in the order they are added.
     */
    private LinearLayout root;
    /**
     * Must be one of the four pill labels, since window() and drawChart() switch on the exact text
     * and anything else falls to the 7-day case.
     */
    private String range = "7 days";

    /**
     * The counted kinds, in display order: key, icon, label, the search that opens
     * the matching lines, and a colour group for colors().
     */
    static final String[][] KINDS = {
        {"scam", "\uD83C\uDFAF", "Scam texts blocked", "scam score", "r"},
        {"link", "\uD83D\uDD17", "Risky links caught", "link", "a"},
        {"code", "\uD83D\uDEE1\uFE0F", "Code guard warnings", "Code guard", "r"},
        {"stranger", "\uD83D\uDC64", "Strangers to voicemail or blocked", "\uD83D\uDC64", "g"},
        {"spoof", "\uD83C\uDFAD", "Spoofed or suspicious", "\uD83C\uDFAD", "pu"},
        {"foreign", "\uD83C\uDF0E", "Foreign numbers", "\uD83C\uDF0E", "b"},
        {"spam", "\uD83D\uDEAB", "Spam filter matches", "Spam filter", "gr"},
        {"report", "\uD83D\uDEA9", "Reports you sent", "Reporting", "gr"},
    };

    // What was NOT caught, kept out of every tally. Matched before the positives so
    // that "✅ Let a call through" cannot read as a call being blocked.
    static String kind(String line) {
        // The input here is the message with the timestamp already removed by textOf; null counts
        // as nothing caught.
        if (line == null) return null;
        String m = line.trim();
        // Exclusions are tested first, so a line with one of these two prefixes, or one mentioning
        // a setting change, returns null even if it also contains a blocked-call phrase.
        if (m.startsWith("\u2705") || m.startsWith("\u2699\uFE0F")
                || m.contains("Setting changed") || m.contains("turned on")
                || m.contains("turned off")) return null;

        // Order matters: the code-guard and scam-score prefixes are checked before the broader
        // link test, which also accepts any line with the same leading symbol that is about a text
        // and mentions a link.
        if (m.startsWith("\uD83D\uDEE1 Code guard")) return "code";
        if (m.startsWith("\uD83D\uDEE1 scam score")) return "scam";
        if (m.startsWith("\uD83D\uDEE1 Risky link warning")
                || (m.startsWith("\uD83D\uDEE1 ") && m.contains("\u2014 text from")
                    && m.contains("link"))) return "link";
        // Only these three exact call phrasings count as strangers; other lines with the same
        // prefix fall through and end up null.
        if (m.startsWith("\uD83D\uDC64 Blocked a call")
                || m.startsWith("\uD83D\uDC64 Sent a call to voicemail")
                || m.startsWith("\uD83D\uDC64 Silenced a call")) return "stranger";
        // The prefix alone is not enough here: the line must also be about a text, a blocked call
        // or a call sent elsewhere, while the foreign test below accepts only a text or a blocked
        // call.
        if (m.startsWith("\uD83C\uDFAD") && (m.contains("\u2014 text from")
                || m.contains("Blocked a call") || m.contains("Sent a call"))) return "spoof";
        if (m.startsWith("\uD83C\uDF0E") && (m.contains("\u2014 text from")
                || m.contains("Blocked a call"))) return "foreign";
        if (m.startsWith("\uD83D\uDEAB Spam filter")) return "spam";
        if (m.startsWith("\uD83D\uDEA9 Reporting")) return "report";
        return null;
    }

    /**
     * Whether the line is about a call rather than a text, read from the wording.
     * A crude test, and it has to be: events are stored as text, with no field that
     * says which it was.
     */
    static boolean isCall(String line) {
        // Any counted line without this word is charted as a text, since the check has nothing
        // else to go on.
        return line.contains(" call");
    }

    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, so this shared instance
     * is only used inside a synchronized block.
     */
    private static final java.text.SimpleDateFormat STAMP =
            new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);

    private static long timeOf(String line) {
        try {
            // The pattern is exactly 19 characters long, so only a line that begins with a full
            // date and time to the second parses.
            synchronized (STAMP) { return STAMP.parse(line.substring(0, 19)).getTime(); }
        } catch (Exception ignored) {
            // Short or unstamped lines come back as 0, which only falls inside the "All time"
            // window, whose start is 0.
            return 0;
        }
    }

    private static String textOf(String line) {
        // The separator is two spaces, a dash and two spaces, five characters in all, so adding 5
        // skips past it; a line without it is returned whole.
        int marker = line.indexOf("  \u2014  ");
        return marker < 0 ? line : line.substring(marker + 5);
    }

    /** Tallies the entries falling between two times, [from, to). */
    static Map<String, Integer> counts(android.content.Context ctx, long from, long to) {
        // Seeded with every key at zero in KINDS order, so callers always get all eight keys and a
        // tile shows 0 rather than a missing value.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String[] k : KINDS) out.put(k[0], 0);
        for (String line : EventLog.readAll(ctx)) {
            long t = timeOf(line);
            // from is inclusive and to exclusive; window() passes now + 1 as the end, so an entry
            // stamped at this very millisecond is still included.
            if (t < from || t >= to) continue;
            String kind = kind(textOf(line));
            if (kind == null) continue;
            // Adds one to the kind's existing count; three scam lines leave "scam" at 3.
            out.merge(kind, 1, Integer::sum);
        }
        return out;
    }

    /**
     * Everything caught, leaving out the reports you sent yourself, since they are
     * not something it caught on anyone's behalf.
     */
    static int total(Map<String, Integer> counts) {
        // With scam 2, link 1 and report 4, the result is 3.
        int n = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if ("report".equals(e.getKey())) continue;
            n += e.getValue();
        }
        return n;
    }

    /** The counted kinds that have anything in them, compact enough for a row. */
    static String line(Map<String, Integer> counts) {
        // Joins icon and count pairs with two spaces, skipping zeros, missing keys and reports;
        // with scam 2 and spam 1 it gives the scam icon and 2, then the spam icon and 1. It
        // returns an empty string when nothing counts.
        StringBuilder sb = new StringBuilder();
        for (String[] k : KINDS) {
            Integer v = counts.get(k[0]);
            if (v == null || v == 0 || "report".equals(k[0])) continue;
            if (sb.length() > 0) sb.append("  ");
            sb.append(k[1]).append(' ').append(v);
        }
        return sb.toString();
    }

    /**
     * All resources, including the density used by dp(), come from the context returned by
     * Look.wrap.
     */
    @Override protected void attachBaseContext(android.content.Context base) { super.attachBaseContext(Look.wrap(base)); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is set before the window is created.
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and screen recordings and blanks it in
        // the recent-apps view.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setTitle("\uD83D\uDEE1\uFE0F What it caught");
        // Falls back to "7 days" on first open; it must be read before draw(), because window()
        // depends on it.
        range = new Prefs(this).raw().getString("protRange", "7 days");

        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(24));
        sv.addView(root);
        sv.setBackgroundColor(Themes.isDark(this) ? 0xFF121212 : 0xFFFAFAFA);
        setContentView(sv);
        draw();
    }

    /**
     * Leaving the screen any other way closes it; openLog sets AppLock.internalNav first, so
     * opening the Event log from here does not finish this activity.
     */
    @Override protected void onStop() { super.onStop(); if (!isFinishing() && !AppLock.internalNav) finish(); }

    // Period as {from, to, previousFrom, previousTo}, ends exclusive. "All time" has
    // no previous period to compare with, marked by -1.
    private long[] window() {
        // now is taken once, so the current and previous periods share the same instant.
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long todayStart = c.getTimeInMillis();
        switch (range) {
            // Today runs from local midnight; the comparison period is the 24 hours before
            // midnight, which draw() labels yesterday.
            case "Today": return new long[]{todayStart, now + 1, todayStart - 86_400_000L, todayStart};
            // A rolling window measured back from now, not from midnight; the previous window ends
            // exactly where the current one starts, so no entry is counted in both.
            case "30 days": return new long[]{now - 30 * 86_400_000L, now + 1, now - 60 * 86_400_000L, now - 30 * 86_400_000L};
            // The -1 in the previous slots tells draw() to skip the comparison.
            case "All time": return new long[]{0, now + 1, -1, -1};
            // "7 days" and any unrecognised range land here.
            default: return new long[]{now - 7 * 86_400_000L, now + 1, now - 14 * 86_400_000L, now - 7 * 86_400_000L};
        }
    }

    private void draw() {
        // Rebuilt from scratch each time, so the only state is range and the Event log itself.
        root.removeAllViews();
        boolean dark = Themes.isDark(this);

        // Period switcher.
        LinearLayout pillRow = new LinearLayout(this);
        pillRow.setPadding(0, dp(8), 0, dp(8));
        // These labels must match the cases in window() and drawChart().
        for (String p : new String[]{"Today", "7 days", "30 days", "All time"}) {
            TextView pill = pill(p, p.equals(range));
            // Tapping a pill saves the choice and rebuilds the screen, which re-reads the log;
            // tapping the current pill still redraws.
            pill.setOnClickListener(v -> {
                range = p;
                new Prefs(this).raw().edit().putString("protRange", p).apply();
                draw();
            });
            pillRow.addView(pill);
        }
        root.addView(pillRow);

        long[] w = window();
        // Each section reads the log on its own: counts here and again for the previous period,
        // then drawChart and drawLatest.
        Map<String, Integer> counts = counts(this, w[0], w[1]);
        int total = total(counts);

        // Comparison with the period before, where there is one.
        String delta = "";
        // Only ranges with a previous period compare; 12 now against 8 before in "7 days" gives
        // "up from 8 the 7 days before".
        if (w[2] >= 0) {
            int before = total(counts(this, w[2], w[3]));
            String vs = "Today".equals(range) ? "yesterday" : "the " + range + " before";
            if (total == before) {
                delta = "same as " + vs;
            } else {
                delta = (total > before ? "up" : "down") + " from " + before + " " + vs;
            }
        }

        // Headline card.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(12), dp(14), dp(12));
        head.setBackground(round(dark ? 0xFF1C2F09 : 0xFFEAF3DE, 12));
        TextView big = new TextView(this);
        big.setText(String.valueOf(total));
        big.setTextSize(34);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        big.setTextColor(dark ? 0xFF97C459 : 0xFF27500A);
        head.addView(big);
        TextView cap = new TextView(this);
        // The second line names the period and, when there is a comparison, appends it after a
        // middle dot.
        cap.setText("threats stopped or flagged\n"
                + ("All time".equals(range) ? "since the Event log began"
                        : "Today".equals(range) ? "today" : "in the last " + range)
                + (delta.isEmpty() ? "" : " \u00B7 " + delta));
        cap.setTextSize(13);
        cap.setTextColor(dark ? 0xFFC0DD97 : 0xFF3B6D11);
        cap.setPadding(dp(12), 0, 0, 0);
        head.addView(cap);
        root.addView(head, mt(4));

        // The tiles, two a row, in the order of KINDS.
        LinearLayout tilesRow = null;
        // An even index starts a new row, and each tile has zero width and weight 1, so a pair
        // shares the row equally; eight kinds make four rows.
        for (int i = 0; i < KINDS.length; i++) {
            if (i % 2 == 0) { tilesRow = new LinearLayout(this); tilesRow.setOrientation(LinearLayout.HORIZONTAL); root.addView(tilesRow, mt(8)); }
            String[] k = KINDS[i];
            View tile = tile(k, counts.get(k[0]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Only the first tile of a pair gets an end margin, which forms the gap between the
            // two.
            if (i % 2 == 0) lp.setMarginEnd(dp(8));
            tilesRow.addView(tile, lp);
        }

        // The chart is skipped for Today, where it would be a single bar.
        if (!"Today".equals(range)) drawChart(w);
        drawLatest(w);

        TextView more = new TextView(this);
        more.setText("Open the Event log for everything \u203A");
        more.setTextColor(dark ? 0xFF64B5F6 : 0xFF1565C0);
        more.setPadding(0, dp(12), 0, 0);
        // Passes an empty query rather than a kind's search text.
        more.setOnClickListener(v -> openLog(""));
        root.addView(more);
    }

    // Colour groups: {card, value, label}, one set for dark and one for light.
    private int[] colors(String g) {
        // Each group returns {card background, value text, label text}; "gr" and any unknown key
        // fall to the grey default.
        boolean dark = Themes.isDark(this);
        switch (g) {
            case "g": return dark ? new int[]{0xFF06352B, 0xFF9FE1CB, 0xFF5DCAA5}
                    : new int[]{0xFFE1F5EE, 0xFF085041, 0xFF0F6E56};
            case "r": return dark ? new int[]{0xFF4A1616, 0xFFF7C1C1, 0xFFF09595}
                    : new int[]{0xFFFCEBEB, 0xFF791F1F, 0xFFA32D2D};
            case "b": return dark ? new int[]{0xFF0C2A47, 0xFFB5D4F4, 0xFF85B7EB}
                    : new int[]{0xFFE6F1FB, 0xFF0C447C, 0xFF185FA5};
            case "a": return dark ? new int[]{0xFF3D2604, 0xFFFAC775, 0xFFEF9F27}
                    : new int[]{0xFFFAEEDA, 0xFF633806, 0xFF854F0B};
            case "pu": return dark ? new int[]{0xFF27234F, 0xFFCECBF6, 0xFFAFA9EC}
                    : new int[]{0xFFEEEDFE, 0xFF3C3489, 0xFF534AB7};
            default: return dark ? new int[]{0xFF2C2C2A, 0xFFD3D1C7, 0xFFB4B2A9}
                    : new int[]{0xFFF1EFE8, 0xFF444441, 0xFF5F5E5A};
        }
    }

    private View tile(String[] k, Integer value) {
        // k[4] names the colour group; c[0] fills the card, c[1] colours the count and c[2] the
        // label.
        int[] c = colors(k[4]);
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(round(c[0], 10));

        TextView icon = new TextView(this);
        icon.setText(k[1]);
        icon.setTextSize(18);
        icon.setGravity(Gravity.CENTER);
        // A translucent white circle sits behind the icon, on top of the card colour.
        icon.setBackground(oval(0x55FFFFFF));
        card.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));

        LinearLayout num = new LinearLayout(this);
        num.setOrientation(LinearLayout.VERTICAL);
        num.setPadding(dp(10), 0, 0, 0);
        TextView n = new TextView(this);
        // counts() seeds every kind, but a null would still show as 0.
        n.setText(String.valueOf(value == null ? 0 : value));
        n.setTextSize(20);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setTextColor(c[1]);
        num.addView(n);
        TextView l = new TextView(this);
        l.setText(k[2]);
        l.setTextSize(11);
        l.setTextColor(c[2]);
        num.addView(l);
        card.addView(num, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Screen readers speak this in place of the separate icon, number and label.
        card.setContentDescription(k[2] + ": " + (value == null ? 0 : value)
                + ". Tap to see them in the Event log.");
        // Opens the Event log with the kind's search text from KINDS, so the lines shown there are
        // found by that text rather than by kind().
        card.setOnClickListener(v -> openLog(k[3]));
        return card;
    }

    // One stacked bar a day, texts above calls, capped to the last 14 days.
    private void drawChart(long[] w) {
        // Today never reaches here; 7 days shows 7 bars, while 30 days and All time both show 14
        // because of the cap on the next line.
        int maxDays = "30 days".equals(range) ? 30 : "All time".equals(range) ? 14 : 7;
        int days = Math.min(maxDays, 14);
        long now = System.currentTimeMillis();
        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        List<String> order = new ArrayList<>();
        // {texts, calls} per day.
        Map<String, int[]> by = new LinkedHashMap<>();
        // Builds day keys oldest first by stepping back whole 24-hour periods from now; the order
        // list and LinkedHashMap keep that order for the bars and labels.
        for (int i = days - 1; i >= 0; i--) {
            String d = key.format(new java.util.Date(now - i * 86_400_000L));
            order.add(d);
            by.put(d, new int[2]);
        }
        for (String line : EventLog.readAll(this)) {
            // Lines are bucketed by their first ten characters, which must equal a yyyy-MM-dd key;
            // this ignores the window, and lines outside the charted days get no slot.
            if (line.length() < 10) continue;
            int[] slot = by.get(line.substring(0, 10));
            if (slot == null) continue;
            String kind = kind(textOf(line));
            // A report is not a catch, so it stays out of the bars.
            if (kind == null || "report".equals(kind)) continue;
            if (isCall(textOf(line))) slot[1]++; else slot[0]++;
        }
        // Starts at 1, so an empty chart divides by 1 instead of 0.
        int top = 1;
        for (int[] s : by.values()) top = Math.max(top, s[0] + s[1]);

        TextView head = new TextView(this);
        // Only "30 days" adds the "(last 14)" note, since All time's limit already equals the cap.
        head.setText("Each day" + (maxDays > days ? " (last " + days + ")" : ""));
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, dp(16), 0, dp(6));
        root.addView(head);

        LinearLayout chart = new LinearLayout(this);
        chart.setGravity(Gravity.BOTTOM);
        int height = dp(84);
        for (String day : order) {
            int[] s = by.get(day);
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.BOTTOM);
            View texts = new View(this);
            texts.setBackgroundColor(0xFFE24B4A);
            View calls = new View(this);
            calls.setBackgroundColor(0xFF1D9E75);
            // Heights scale against the busiest day: with height 84 px, top 5 and 2 texts, the
            // texts bar is 2 * 84 / 5 = 33 px after integer division. Texts are added first, so
            // with bottom gravity they sit above calls.
            col.addView(texts, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s[0] * height / top));
            col.addView(calls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s[1] * height / top));
            // Every column takes the full chart height with equal weight, and its bars are
            // bottom-aligned inside it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1f);
            lp.setMargins(dp(2), 0, dp(2), 0);
            col.setContentDescription(day + ": " + s[0] + " texts, " + s[1] + " calls");
            chart.addView(col, lp);
        }
        root.addView(chart);

        LinearLayout days2 = new LinearLayout(this);
        // Shows weekday names when there are at most seven bars, and day-of-month numbers
        // otherwise.
        SimpleDateFormat label = new SimpleDateFormat(days <= 7 ? "EEE" : "d", java.util.Locale.US);
        for (int i = 0; i < order.size(); i++) {
            TextView t = new TextView(this);
            try {
                String d = order.get(i);
                // The newest column is labelled Today; a key that fails to parse leaves an empty
                // label, so the columns stay aligned.
                t.setText(i == order.size() - 1 ? "Today" : label.format(key.parse(d)));
            } catch (Exception e) { t.setText(""); }
            t.setTextSize(10);
            t.setGravity(Gravity.CENTER);
            t.setAlpha(0.7f);
            days2.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(days2);
        TextView legend = new TextView(this);
        // The plain text set here is replaced by the styled copy below.
        legend.setText("\u25A0 Texts   \u25A0 Calls");
        legend.setTextSize(11);
        android.text.SpannableString ss = new android.text.SpannableString("\u25A0 Texts   \u25A0 Calls");
        // The span offsets pick out the two squares: the first is at index 0, and after "■ Texts"
        // and three spaces the second is at index 10.
        ss.setSpan(new android.text.style.ForegroundColorSpan(0xFFE24B4A), 0, 1, 0);
        ss.setSpan(new android.text.style.ForegroundColorSpan(0xFF1D9E75), 10, 11, 0);
        legend.setText(ss);
        legend.setPadding(0, dp(4), 0, 0);
        root.addView(legend);
    }

    // The most recent few, so the tiles are never a bare number with no way to see
    // what the number is.
    private void drawLatest(long[] w) {
        TextView head = new TextView(this);
        head.setText("Latest catches");
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, dp(16), 0, dp(6));
        root.addView(head);

        int shown = 0;
        SimpleDateFormat stamp = new SimpleDateFormat("MMM d, h:mm a", java.util.Locale.US);
        // Shows the first ten counted lines inside the period, in the order EventLog.readAll
        // returns them; unlike the total and the chart, this list includes reports.
        for (String line : EventLog.readAll(this)) {
            long t = timeOf(line);
            if (t < w[0] || t >= w[1]) continue;
            String body = textOf(line);
            String kind = kind(body);
            if (kind == null) continue;
            // Grey unless the kind is found in KINDS, in which case that kind's colour group is
            // used.
            String group = "gr";
            for (String[] k : KINDS) if (k[0].equals(kind)) group = k[4];
            int[] c = colors(group);
            LinearLayout card = new LinearLayout(this);
            card.setPadding(dp(8), dp(6), dp(8), dp(6));
            card.setBackground(round(c[0], 8));
            TextView when = new TextView(this);
            when.setText(stamp.format(new java.util.Date(t)));
            when.setTextSize(11);
            when.setTypeface(Typeface.DEFAULT_BOLD);
            when.setTextColor(c[2]);
            when.setMinWidth(dp(88));
            card.addView(when);
            TextView txt = new TextView(this);
            txt.setText(body);
            txt.setTextSize(12);
            txt.setTextColor(c[1]);
            card.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(card, mt(4));
            // Stops after ten cards.
            if (++shown >= 10) break;
        }
        // Shown when no counted line fell in the period.
        if (shown == 0) {
            TextView none = new TextView(this);
            none.setText("Nothing caught in this period.");
            none.setAlpha(0.7f);
            root.addView(none);
        }
    }

    private void openLog(String query) {
        // Set before starting the next activity so that onStop, which runs as this screen is
        // hidden, does not finish it.
        AppLock.internalNav = true;
        startActivity(new Intent(this, EventLogActivity.class).putExtra("q", query));
    }

    private TextView pill(String label, boolean on) {
        boolean dark = Themes.isDark(this);
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(13);
        t.setPadding(dp(12), dp(5), dp(12), dp(5));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Look.r(dp(18)));
        int accent = dark ? 0xFF64B5F6 : 0xFF1565C0;
        if (on) {
            bg.setColor(dark ? 0xFF0C2A47 : 0xFFE6F1FB);
            // Kept to at least one pixel, since dp(1) rounds to 0 at densities below 0.5.
            bg.setStroke(Math.max(1, dp(1)), accent);
            t.setTextColor(accent);
            t.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            bg.setColor(Color.TRANSPARENT);
            bg.setStroke(Math.max(1, dp(1)), dark ? 0x66FFFFFF : 0x44000000);
            t.setTextColor(dark ? 0xFFE0E0E0 : 0xFF212121);
        }
        t.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(6));
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * The radius is converted from dp to pixels and then passed through Look.r.
     */
    private android.graphics.drawable.GradientDrawable round(int color, int radiusDp) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(Look.r(dp(radiusDp)));
        g.setColor(color);
        return g;
    }

    private android.graphics.drawable.GradientDrawable oval(int color) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * Full-width params with only a top margin, used to space stacked sections.
     */
    private LinearLayout.LayoutParams mt(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(dp);
        return lp;
    }

    /**
     * Rounds to the nearest pixel; at density 2.0, dp(16) is 32 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
