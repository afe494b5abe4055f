/*
 * Holds the user's "custom look" choices in shared preferences and feeds them to activities and to
 * the Appearance settings card. Every getter checks the master "lookOn" flag first and returns the
 * standard value when it is off, so stored choices survive being switched off. wrap() scales the
 * font size when the context is attached and applyFont() adds a theme overlay before the layout is
 * set; both also seed the static squareNow flag that r() reads while views are built. bindCard()
 * builds the settings UI, writes each choice back to the same keys the getters read, and recreates
 * the activity for choices that only apply at creation.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * "Custom look" — text size for every screen, font and block/button shape app-wide, and the
 * private inbox colours and message style. Hidden behind one master Switch (default off).
 *
 * Text size is applied via a Configuration wrap, the font via theme style overlays.
 */
public final class Look {

    /**
     * The first element of each pair is the string stored under "lookText" or "lookMsgText" and
     * parsed as a multiplier; the second is the label, so "1.15" makes text 15% larger.
     */
    public static final String[][] SIZES = {
            {"0.9", "Small"}, {"1.0", "Normal"}, {"1.15", "Large"}, {"1.3", "Extra large"}
    };

    /**
     * The first element is stored under "lookFont" and matched by the switch in applyFont;
     * "default" adds no overlay.
     */
    public static final String[][] FONTS = {
            {"default", "Default"}, {"serif", "Serif"},
            {"condensed", "Condensed"}, {"medium", "Bolder"}
    };

    private Look() {}

    private static SharedPreferences sp(Context c) { return new Prefs(c).raw(); }

    /**
     * Master gate for every getter below; when it is false they return the standard value, but the
     * stored choices are left in place.
     */
    public static boolean on(Context c) { return sp(c).getBoolean("lookOn", false); }

    /** Font-scale multiplier (1.0 when the look is off). */
    static float textScale(Context c) {
        // For example, with "lookText" set to "1.3", this returns 1.3f while the look is on and
        // 1.0f while it is off.
        return on(c) ? parse(sp(c).getString("lookText", "1.0")) : 1.0f;
    }

    static String font(Context c) {
        return on(c) ? sp(c).getString("lookFont", "default") : "default";
    }

    static boolean square(Context c) { return on(c) && sp(c).getBoolean("lookSquare", false); }

    /** Multiplier applied to the message-list text (the page-wide one is {@link #textScale}). */
    public static float msgScale(Context c) {
        return on(c) ? parse(sp(c).getString("lookMsgText", "1.0")) : 1.0f;
    }

    public static boolean bubbles(Context c) { return on(c) && sp(c).getBoolean("lookBubbles", false); }

    /** Index into the "my replies" palette (0 when the look is off or nothing is chosen). */
    public static int meColor(Context c) {
        return on(c) ? sp(c).getInt("lookMe", 0) : 0;
    }

    /** Palette index picked for a person, or -1 when none is picked or the look is off. */
    public static int pick(Context c, String name) {
        // The key uses the trimmed, lower-cased name, so "  Ann " and "ann" share "pvPick_ann";
        // bindCard and pickColor write with the same derivation.
        return on(c) ? sp(c).getInt("pvPick_" + name.trim().toLowerCase(), -1) : -1;
    }

    private static float parse(String s) {
        // Any value that fails to parse, including a null string, falls back to 1.0 so a bad
        // stored value leaves text at its normal size.
        try { return Float.parseFloat(s); } catch (Exception e) { return 1.0f; }
    }

    // Square blocks cap every corner radius at 4.
    private static final float SQUARE_DP = 4f;

    /**
     * Static, so it is shared by every activity: wrap and applyFont set it from the current
     * preferences and r() reads it until one of them runs again.
     */
    private static boolean squareNow;

    /** Corner radius rule: capped at {@link #SQUARE_DP} when square blocks are chosen. */
    public static float r(float radiusDp) {
        // For example, r(12) gives 4 when blocks are square and 12 otherwise, while r(2) gives 2
        // either way because of the min.
        return squareNow ? Math.min(radiusDp, SQUARE_DP) : radiusDp;
    }

    /** Wrap a base context in a Configuration with the scaled font size (for attachBaseContext). */
    public static Context wrap(Context c) {
        // Seed the shape used by r() before any views exist.
        squareNow = square(c);
        float scale = textScale(c);
        // At a scale of exactly 1.0 the original context is returned, with no configuration copy.
        if (scale == 1.0f) return c;
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        // The scale multiplies the existing font scale instead of replacing it, so the system text
        // size still counts: a system 1.1 with Large 1.15 gives 1.265.
        conf.fontScale = conf.fontScale * scale;
        return c.createConfigurationContext(conf);
    }

    /** Apply the font theme overlay (call before setContentView). */
    public static void applyFont(Activity a) {
        // Refreshed here too, because r() is read while the views created after this call are
        // built.
        squareNow = square(a);
        // Theme overlays only reach views inflated afterwards, which is why this must run before
        // setContentView; any font value not listed falls to the default branch and leaves the
        // theme unchanged.
        switch (font(a)) {
            case "serif": a.getTheme().applyStyle(R.style.Font_Serif, true); break;
            case "condensed": a.getTheme().applyStyle(R.style.Font_Condensed, true); break;
            case "medium": a.getTheme().applyStyle(R.style.Font_Medium, true); break;
            default: break;   // system default
        }
    }

    // --- the Appearance card -------------------------------------------------------------

    /** The whole card body — text size, font, blocks/buttons, the private inbox colours and
     *  the message look — plus the Reset button. */
    public static void bindCard(Activity a, int cardViewId) {
        LinearLayout host = a.findViewById(cardViewId);
        // With no such card in the current layout there is nothing to fill.
        if (host == null) return;
        // Clearing first lets the method be called again on the same card; the colour pickers
        // below do that to redraw which dot is chosen.
        host.removeAllViews();
        host.setOrientation(LinearLayout.VERTICAL);
        SharedPreferences sp = sp(a);

        final Switch master = new Switch(a);
        master.setText("🎨  Custom look");
        master.setTextSize(16);
        master.setTypeface(master.getTypeface(), Typeface.BOLD);
        master.setChecked(on(a));
        master.setPadding(0, dp(a, 10), 0, dp(a, 4));
        host.addView(master);
        host.addView(muted(a, "Off = the standard look. On = your text size, font, block shape "
                + "and private inbox colours below. Turning it off keeps your choices for next time."));

        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        host.addView(body);
        body.setVisibility(on(a) ? View.VISIBLE : View.GONE);
        master.setOnCheckedChangeListener((b, checked) -> {
            sp.edit().putBoolean("lookOn", checked).apply();
            // The activity is recreated instead of the body being shown or hidden here, so the new
            // state comes from a fresh build.
            a.recreate();
        });

        body.addView(heading(a, "Text size (every screen)"));
        // Size, font and shape are applied only at activity creation through wrap and applyFont,
        // so these three choices save and then recreate.
        body.addView(radios(a, SIZES, sp.getString("lookText", "1.0"), true, v -> {
            sp.edit().putString("lookText", v).apply();
            a.recreate();
        }));

        body.addView(heading(a, "Font"));
        body.addView(radios(a, FONTS, sp.getString("lookFont", "default"), true, v -> {
            sp.edit().putString("lookFont", v).apply();
            a.recreate();
        }));

        body.addView(heading(a, "Blocks and buttons"));
        body.addView(radios(a, new String[][]{{"round", "Rounded"}, {"square", "Square"}},
                sp.getBoolean("lookSquare", false) ? "square" : "round", true, v -> {
            // Stored as a boolean, with "round" meaning false.
            sp.edit().putBoolean("lookSquare", "square".equals(v)).apply();
            a.recreate();
        }));

        body.addView(heading(a, "🔒 Private inbox"));
        body.addView(muted(a, "A colour for each person — used for their tab, name and "
                + "messages. You can also long-press their tab in the inbox."));
        // One row per person from people(); an empty list simply shows no rows.
        for (String name : people(a)) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(a, 4), 0, dp(a, 4));
            TextView nameView = new TextView(a);
            nameView.setText(name);
            nameView.setTextSize(14);
            nameView.setSingleLine(true);
            row.addView(nameView, new LinearLayout.LayoutParams(dp(a, 84),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // the dot row scrolls sideways when it doesn't fit
            HorizontalScrollView hs = new HorizontalScrollView(a);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(dots(a, PrivateInboxActivity.PALETTE_BARS,
                    PrivateInboxActivity.colorIndex(a, name), picked -> {
                sp.edit().putInt("pvPick_" + name.trim().toLowerCase(), picked).apply();
                // Only the card's stroke depends on this choice here, so the card is rebuilt
                // instead of recreating the whole activity.
                bindCard(a, cardViewId);   // refresh the card body
            }));
            row.addView(hs, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(row);
        }
        LinearLayout me = new LinearLayout(a);
        me.setGravity(Gravity.CENTER_VERTICAL);
        me.setPadding(0, dp(a, 8), 0, dp(a, 4));
        TextView meLbl = new TextView(a);
        meLbl.setText("My replies");
        meLbl.setTextSize(14);
        me.addView(meLbl, new LinearLayout.LayoutParams(dp(a, 84),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        me.addView(dots(a, PrivateInboxActivity.ME_BARS, meColor(a), picked -> {
            sp.edit().putInt("lookMe", picked).apply();
            bindCard(a, cardViewId);
        }));
        body.addView(me);

        body.addView(heading(a, "Message text size"));
        // Message text size and message style are saved without recreating or rebuilding, since no
        // view on this card depends on them.
        body.addView(radios(a, SIZES, sp.getString("lookMsgText", "1.0"), true,
                v -> sp.edit().putString("lookMsgText", v).apply()));

        body.addView(heading(a, "Message style"));
        body.addView(radios(a, new String[][]{{"blocks", "Blocks with a colour bar"},
                        {"bubbles", "Chat bubbles"}},
                sp.getBoolean("lookBubbles", false) ? "bubbles" : "blocks", true,
                v -> sp.edit().putBoolean("lookBubbles", "bubbles".equals(v)).apply()));

        TextView reset = new TextView(a, null, 0, R.style.Link);
        reset.setText("Reset my look");
        reset.setPadding(0, dp(a, 10), 0, dp(a, 4));
        reset.setOnClickListener(v -> {
            android.content.SharedPreferences.Editor e = sp.edit();
            // Per-person picks have keys built from names, so they are found by scanning every
            // stored key for the prefix.
            for (String k : sp.getAll().keySet())
                if (k.startsWith("pvPick_")) e.remove(k);
            // "lookOn" is not removed, so the master switch keeps its state while every choice
            // goes back to its default.
            e.remove("lookText").remove("lookFont").remove("lookSquare").remove("lookMe")
                    .remove("lookMsgText").remove("lookBubbles").apply();
            EventLog.add(a, "🎨 Custom look reset to the standard choices");
            a.recreate();
        });
        body.addView(reset);
    }

    /** People offered up to colour: saved private contacts, then Vault senders, in that order. */
    static java.util.List<String> people(Context c) {
        // LinkedHashSet keeps insertion order and drops exact duplicates; contact names are
        // trimmed and blank ones skipped, but Vault senders go in as stored, so a sender with
        // different case or spacing appears again.
        Set<String> out = new LinkedHashSet<>();
        for (String[] row : new Prefs(c).privateContacts())
            if (row.length > 0 && !row[0].trim().isEmpty()) out.add(row[0].trim());
        for (Vault.Msg m : Vault.load(c)) out.add(m.sender);
        return new java.util.ArrayList<>(out);
    }

    // --- small view builders --------------------------------------------------------------

    /** Dialog picking one person's private inbox colour; picking also turns the look on. */
    public static void pickColor(Activity a, String name, Runnable after) {
        LinearLayout body = new LinearLayout(a);
        body.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), 0);
        // A one-element array lets the pick callback reach the dialog, which is only built after
        // the callback; the null check covers a call before that assignment.
        final AlertDialog[] dlg = new AlertDialog[1];
        body.addView(dots(a, PrivateInboxActivity.PALETTE_BARS,
                PrivateInboxActivity.colorIndex(a, name), picked -> {
            sp(a).edit().putInt("pvPick_" + name.trim().toLowerCase(), picked)
                    .putBoolean("lookOn", true).apply();
            if (dlg[0] != null) dlg[0].dismiss();
            after.run();
        }));
        dlg[0] = new AlertDialog.Builder(a)
                .setTitle("Colour for " + name)
                .setView(body)
                .setNegativeButton("Cancel", null).show();
    }

    private interface IntChoice { void set(int v); }

    /**
     * The tapped dot's index is handed to the callback as the stored value; a current value of -1,
     * or one outside the array, leaves every dot without a stroke.
     */
    private static LinearLayout dots(Activity a, int[] colors, int current, IntChoice after) {
        LinearLayout row = new LinearLayout(a);
        for (int i = 0; i < colors.length; i++) {
            final int idx = i;
            View dot = new View(a);
            android.graphics.drawable.GradientDrawable g =
                    new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            g.setColor(colors[i]);
            // The chosen dot's ring is white on a dark theme and near-black otherwise, so it
            // contrasts with the background.
            if (idx == current) g.setStroke(dp(a, 3),
                    Themes.isDark(a) ? 0xFFFFFFFF : 0xFF212121);
            dot.setBackground(g);
            // For example, the third dot when it is chosen reads "Colour 3, chosen".
            dot.setContentDescription("Colour " + (idx + 1) + (idx == current ? ", chosen" : ""));
            dot.setOnClickListener(v -> after.set(idx));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(a, 26), dp(a, 26));
            lp.setMarginEnd(dp(a, 7));
            row.addView(dot, lp);
        }
        return row;
    }

    // --- radio-button rows -----------------------------------------------------------------

    private interface StringChoice { void set(String v); }

    /** {value,label} options as radio buttons in one row (scrolls sideways on narrow widths). */
    private static View radios(Activity a, String[][] options, String current,
                               boolean horizontal, StringChoice after) {
        RadioGroup group = new RadioGroup(a);
        group.setOrientation(horizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
        for (String[] o : options) {
            RadioButton rb = new RadioButton(a);
            // a unique id lets the group track which button is checked
            rb.setId(View.generateViewId());
            rb.setText(o[1] + "  ");
            rb.setTag(o[0]);
            group.addView(rb);
            // The option whose value matches the current one starts checked; if none matches, the
            // group starts with nothing checked.
            if (o[0].equals(current)) rb.setChecked(true);
        }
        // The listener is attached only after preselecting, so the setChecked above does not fire
        // it; otherwise building the card would save again and recreate the activity endlessly.
        group.setOnCheckedChangeListener((g, checkedId) -> {
            View sel = g.findViewById(checkedId);
            // The tag holds the option's stored value, not its label.
            if (sel != null) after.set((String) sel.getTag());
        });
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(group);
        return hs;
    }

    private static TextView heading(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(14);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setPadding(0, dp(c, 10), 0, dp(c, 2));
        return t;
    }

    private static TextView muted(Context c, String s) {
        TextView t = new TextView(c, null, 0, R.style.Muted);
        t.setText(s);
        return t;
    }

    private static int dp(Context c, int v) {
        // For example, 26 dp at a density of 2.75 is 71.5, which rounds to 72 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
