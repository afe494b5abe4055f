/*
 * The Event log viewer: every line EventLog keeps, newest first, narrowed by a category pill and a
 * search box (filled from the "q" extra when "What it caught" opens it), shown a page at a time.
 * It also holds the log's housekeeping: the auto-delete age ("evAutoDays"), an optional copy of
 * what auto-delete removes into a file the user picks ("evArchiveOn" / "evArchiveUri"), the log's
 * size and Clear.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventLogActivity extends Activity {
    private static final int PAGE = 200;
    private static final int REQ_ARCHIVE = 40;

    private String category = "All";
    private String query = "";
    private int showing = PAGE;
    private LinearLayout pills, rows;
    private TextView info;
    /** The open auto-delete dialog's "save a copy" box, ticked once a file is chosen. */
    private CheckBox copyBox;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Look.wrap(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        setTitle("📜 Event log");
        String q = getIntent().getStringExtra("q");
        if (q != null) query = q;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(12));

        EditText search = new EditText(this);
        search.setHint("Search");
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                query = s.toString().trim();
                showing = PAGE;
                draw();
            }
        });
        root.addView(search);
        pills = new LinearLayout(this);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(pills);
        root.addView(hs);
        info = new TextView(this, null, 0, R.style.Muted);
        root.addView(info);
        LinearLayout tools = new LinearLayout(this);
        tools.addView(button("🧹 Auto-delete", v -> autoDeleteDialog()));
        tools.addView(button("Clear", v -> new AlertDialog.Builder(this)
                .setMessage("Delete the whole Event log?")
                .setPositiveButton("Clear", (d, w) -> { EventLog.clear(this); draw(); })
                .setNegativeButton("Cancel", null)
                .show()));
        root.addView(tools);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
        draw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.guard(this);
    }

    /** The lines in the chosen category that contain the search words, newest first. */
    List<String> shown() {
        List<String> out = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (String line : EventLog.readAll(this)) {
            if (!"All".equals(category) && !category.equals(EventLog.category(line))) continue;
            if (!q.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(line);
        }
        return out;
    }

    private void draw() {
        pills.removeAllViews();
        for (String c : EventLog.CATEGORIES) {
            TextView pill = new TextView(this);
            pill.setText(c);
            pill.setPadding(dp(12), dp(6), dp(12), dp(6));
            if (c.equals(category)) pill.setBackgroundResource(R.drawable.chip_bg);
            pill.setOnClickListener(v -> { category = c; showing = PAGE; draw(); });
            pills.addView(pill);
        }
        List<String> lines = shown();
        int days = new Prefs(this).raw().getInt("evAutoDays", 0);
        info.setText(lines.size() + " event" + (lines.size() == 1 ? "" : "s") + " · "
                + android.text.format.Formatter.formatShortFileSize(this, EventLog.sizeBytes(this))
                + " · auto-delete: " + EventLog.autoLabel(days));
        rows.removeAllViews();
        for (int i = 0; i < lines.size() && i < showing; i++) {
            TextView t = new TextView(this);
            t.setText(lines.get(i));
            t.setTextIsSelectable(true);
            t.setPadding(0, dp(4), 0, dp(4));
            rows.addView(t);
        }
        if (lines.size() > showing) {
            rows.addView(button("Show " + Math.min(PAGE, lines.size() - showing) + " more", v -> {
                showing += PAGE;
                draw();
            }));
        }
    }

    private void autoDeleteDialog() {
        Prefs p = new Prefs(this);
        int current = 0;
        for (int i = 0; i < EventLog.AUTO_DAYS.length; i++) {
            if (EventLog.AUTO_DAYS[i] == p.raw().getInt("evAutoDays", 0)) current = i;
        }
        final int[] chosen = {current};
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), 0, dp(20), 0);
        CheckBox copy = new CheckBox(this);
        copy.setText("Save a copy before deleting");
        copy.setChecked(p.raw().getBoolean("evArchiveOn", false));
        box.addView(copy);
        copyBox = copy;
        String uri = p.raw().getString("evArchiveUri", "");
        box.addView(button(uri.isEmpty() ? "Choose the copy's file" : "Copy goes to: "
                + Uri.parse(uri).getLastPathSegment(), v -> {
            AppLock.pickerOpen = true;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, "auto-reply-events.txt"), REQ_ARCHIVE);
        }));
        new AlertDialog.Builder(this)
                .setTitle("Auto-delete events older than")
                .setSingleChoiceItems(EventLog.AUTO_LABELS, current, (d, w) -> chosen[0] = w)
                .setView(box)
                .setPositiveButton("Save", (d, w) -> {
                    int days = EventLog.AUTO_DAYS[chosen[0]];
                    p.raw().edit().putBoolean("evArchiveOn", copy.isChecked()).apply();
                    int goes = EventLog.countOlderThan(this, days);
                    Runnable apply = () -> {
                        p.raw().edit().putInt("evAutoDays", days).apply();
                        EventLog.autoPrune(this, true);
                        draw();
                    };
                    if (goes == 0) { apply.run(); return; }
                    new AlertDialog.Builder(this)
                            .setMessage(goes + " event" + (goes == 1 ? "" : "s") + " older than "
                                    + EventLog.autoLabel(days) + " will be deleted now"
                                    + (copy.isChecked() ? ", after they are copied to your file." : "."))
                            .setPositiveButton("OK", (d2, w2) -> apply.run())
                            .setNegativeButton("Cancel", null)
                            .show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_ARCHIVE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // Kept across restarts, so auto-delete can still write to it later.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
        new Prefs(this).raw().edit().putString("evArchiveUri", uri.toString())
                .putBoolean("evArchiveOn", true).apply();
        if (copyBox != null) copyBox.setChecked(true);
        draw();
    }

    private Button button(String label, View.OnClickListener l) {
        Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        return b;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
