/*
 * The private inbox: the texts of private contacts that ReplyService saved to the Vault, one tab
 * per person. The selected person's messages show oldest first, as blocks with a colour bar or as
 * chat bubbles (Look), theirs in the person's colour and mine in the "my replies" colour, each
 * with its time and its vanishing countdown. A reply goes out through the Reply action of their
 * last notification and is kept in the Vault as mine. Per person the screen also sets vanishing
 * messages and deletes their saved messages. It is secure and sits behind the app lock.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PrivateInboxActivity extends Activity {

    /** The colours a person can have; Look's card shows them as dots. */
    public static final int[] PALETTE_BARS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00897B, 0xFFD81B60, 0xFF6D4C41};
    /** The colours for my replies (Look.meColor picks one). */
    public static final int[] ME_BARS = {0xFF78909C, 0xFF5C6BC0, 0xFF26A69A, 0xFF8D6E63};

    /** The person's colour: the one picked in Look, else the same default every time for that name. */
    public static int colorIndex(Activity a, String name) {
        int picked = Look.pick(a, name);
        if (picked >= 0 && picked < PALETTE_BARS.length) return picked;
        return Math.floorMod(name.trim().toLowerCase(Locale.US).hashCode(), PALETTE_BARS.length);
    }

    /** The person whose messages are shown. */
    private String person;
    private LinearLayout root;
    private TextView note;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Look.wrap(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setTitle("🔒 Private inbox");
        // Opened from the alert as "inbox:<sender>", which selects that person.
        String qs = getIntent().getStringExtra("qs");
        if (qs != null && qs.startsWith("inbox:")) person = qs.substring(6);
        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(12));
        sv.addView(root);
        setContentView(sv);
        PrivateAlert.clear(this);
        draw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.guard(this);
    }

    /** Rebuilds the whole screen from the Vault. */
    private void draw() {
        root.removeAllViews();
        List<String> people = Look.people(this);
        if (people.isEmpty()) {
            root.addView(text("No private messages yet. Add private contacts on the Private tab.", 15));
            return;
        }
        if (person == null || !people.contains(person)) person = people.get(0);

        // A tab per person; long-press picks their colour.
        LinearLayout row = new LinearLayout(this);
        for (String name : people) {
            TextView tab = text(name, 15);
            tab.setPadding(dp(14), dp(8), dp(14), dp(8));
            tab.setTextColor(PALETTE_BARS[colorIndex(this, name)]);
            if (name.equals(person)) {
                tab.setBackgroundResource(R.drawable.chip_bg);
                tab.setTypeface(Typeface.DEFAULT_BOLD);
            }
            tab.setOnClickListener(v -> { person = name; draw(); });
            tab.setOnLongClickListener(v -> { Look.pickColor(this, name, this::draw); return true; });
            row.addView(tab);
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(row);
        root.addView(hs);

        String banner = Vanish.banner(Vanish.setting(this, person));
        if (banner != null) {
            TextView b = text("⏳ " + banner, 13);
            b.setPadding(0, dp(8), 0, dp(4));
            root.addView(b);
        }

        boolean bubbles = Look.bubbles(this);
        float scale = Look.msgScale(this);
        int theirs = PALETTE_BARS[colorIndex(this, person)];
        int mine = ME_BARS[Math.max(0, Math.min(ME_BARS.length - 1, Look.meColor(this)))];
        long latest = 0;
        for (Vault.Msg m : Vault.load(this)) {
            if (!m.sender.equals(person)) continue;
            if (!m.fromMe) latest = Math.max(latest, m.time);
            root.addView(bubbles ? bubble(m, m.fromMe ? mine : theirs, scale)
                    : block(m, m.fromMe ? mine : theirs, scale));
        }
        // What was shown now counts as read (for "vanish after I read them").
        if (latest > 0) Vanish.markRead(this, person, latest);

        // Reply box.
        EditText reply = new EditText(this);
        reply.setHint("Reply to " + person);
        root.addView(reply);
        note = text("", 13);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> send(reply));
        root.addView(send);
        root.addView(note);

        Button vanish = new Button(this);
        vanish.setText("⏳ Vanishing messages: " + Vanish.label(Vanish.setting(this, person)));
        vanish.setOnClickListener(v -> vanishDialog());
        root.addView(vanish);
        Button delete = new Button(this);
        delete.setText("🗑 Delete " + person + "'s saved messages");
        delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("Delete every saved message with " + person + "?")
                .setPositiveButton("Delete", (d, w) -> {
                    Vault.deleteSender(this, person);
                    new Prefs(this).addLog("🗑️ Deleted a private contact's saved messages");
                    person = null;
                    draw();
                })
                .setNegativeButton("Cancel", null)
                .show());
        root.addView(delete);
    }

    private void send(EditText box) {
        String text = box.getText().toString().trim();
        if (text.isEmpty()) return;
        if (!ReplyService.canReply(person)) {
            note.setText("Can't reply from here until " + person + " texts again: the reply goes out "
                    + "through their text's Reply button.");
        } else if (ReplyService.replyTo(this, person, text)) {
            Vault.add(this, Collections.singletonList(
                    new Vault.Msg(person, text, System.currentTimeMillis(), true)));
            draw();
        } else {
            note.setText("Messages refused the reply. Answer in Messages, or wait for their next text.");
        }
    }

    private void vanishDialog() {
        String[] labels = new String[Vanish.OPTIONS.length];
        int current = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Vanish.OPTIONS[i][1];
            if (Vanish.OPTIONS[i][0].equals(Vanish.setting(this, person))) current = i;
        }
        final int[] chosen = {current};
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(20), 0, dp(20), 0);
        CheckBox chat = new CheckBox(this);
        chat.setText("Also delete their chat in Messages");
        chat.setChecked(Vanish.deleteChat(this, person));
        box.addView(chat);
        new AlertDialog.Builder(this)
                .setTitle("Vanishing messages")
                .setSingleChoiceItems(labels, current, (d, w) -> chosen[0] = w)
                .setView(box)
                .setPositiveButton("Save", (d, w) -> {
                    Vanish.set(this, person, Vanish.OPTIONS[chosen[0]][0], chat.isChecked());
                    draw();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** A message as a block: the colour bar, then the text and its time. */
    private View block(Vault.Msg m, int color, float scale) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(6), 0, dp(6));
        View bar = new View(this);
        bar.setBackgroundColor(color);
        row.addView(bar, new LinearLayout.LayoutParams(dp(4), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout col = body(m, scale);
        col.setPadding(dp(10), 0, 0, 0);
        row.addView(col);
        return row;
    }

    /** A message as a chat bubble: theirs on the left, mine on the right. */
    private View bubble(Vault.Msg m, int color, float scale) {
        LinearLayout col = body(m, scale);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(Math.round(Look.r(16))));
        col.setBackground(bg);
        col.setPadding(dp(12), dp(8), dp(12), dp(8));
        for (int i = 0; i < col.getChildCount(); i++) ((TextView) col.getChildAt(i)).setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = m.fromMe ? Gravity.END : Gravity.START;
        lp.topMargin = dp(6);
        col.setLayoutParams(lp);
        return col;
    }

    private LinearLayout body(Vault.Msg m, float scale) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(m.text, 16 * scale));
        String countdown = Vanish.countdown(this, m);
        TextView when = new TextView(this, null, 0, R.style.Muted);
        when.setText((m.fromMe ? "Me · " : "") + DateFormat.format("MMM d, h:mm a", m.time)
                + (countdown == null ? "" : " · ⏳ " + countdown));
        col.addView(when);
        return col;
    }

    private TextView text(String s, float sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        return t;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
