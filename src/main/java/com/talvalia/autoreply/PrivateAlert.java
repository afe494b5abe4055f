/*
 * Posts a discreet, generic notification when new items arrive for the private inbox, and builds
 * the settings card that controls it. Every setting is a SharedPreferences key. The card's widgets
 * only write those keys, and post() reads them again each time it builds a notification, so a
 * change applies to the next alert without any refresh. channel() turns the buzz and status-icon
 * flags into one of three lazily created notification channels. post() keeps a running total in
 * "pvAlertCount" that clear() resets and that decides whether a repeat alert stays silent, and
 * every alert uses an id from ID to ID+500, the range clear() cancels.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A quiet, disguised "something new arrived" alert for private contacts.
 * It never shows who texted or what the message said; its wording, icon
 * and how much attention it draws are all user settings.
 */
public final class PrivateAlert {
    /**
     * Base notification id: single mode always reuses it, separate alerts use ID+1 to ID+500, and
     * clear() cancels anything from ID to ID+501.
     */
    private static final int ID = 7300;

    private PrivateAlert() {}
    /**
     * A new Prefs wrapper is built on every call, and each getter reads the store directly, so
     * nothing is cached in this class.
     */
    private static SharedPreferences sp(Context c) { return new Prefs(c).raw(); }

    /**
     * Defaults to on when the key has never been written.
     */
    public static boolean on(Context c) { return sp(c).getBoolean("pvAlertOn", true); }

    /** Notification text presets — all deliberately bland,
     * the first one is the default. */
    public static final String[] WORDS = {
        "Sync complete", "Settings updated", "Backup finished"};
    /**
     * Blank or whitespace-only text falls back to the first preset, so a custom field saved as "
     * " still yields "Sync complete".
     */
    static String words(Context c) {
        SharedPreferences p = sp(c);
        String t = p.getString("pvAlertText", WORDS[0]).trim();
        return t.isEmpty() ? WORDS[0] : t;
    }

    /** The small status-bar icon choices: id and label. */
    public static final String[][] ICONS = {
        {"sync", "Sync"}, {"gear", "Gear"},
        {"cloud", "Cloud"}, {"logo", "App logo"}};
    /**
     * An unknown stored id is tolerated because iconRes sends anything unrecognised to the sync
     * drawable.
     */
    static String icon(Context c) { return sp(c).getString("pvAlertIcon", "sync"); }
    static boolean buzz(Context c) { return sp(c).getBoolean("pvAlertBuzz", false); }
    /** Whether the alert shows an icon in the status bar. */
    static boolean statusIcon(Context c) { return sp(c).getBoolean("pvAlertStatus", false); }
    /**
     * Hiding from the lock screen and single-alert mode default to on, while buzz and the status
     * icon default to off, so a fresh install gets the least visible setup.
     */
    static boolean lockHide(Context c) { return sp(c).getBoolean("pvAlertLockHide", true); }
    static boolean single(Context c) { return sp(c).getBoolean("pvAlertSingle", true); }
    /** Whether tapping the alert opens the private inbox. On by default;
     * off leaves tapping inert — the user just swipes the alert away. */
    static boolean tapOpens(Context c) { return sp(c).getBoolean("pvAlertTap", true); }

    /**
     * The default branch covers "sync" as well as any unexpected id.
     */
    private static int iconRes(String id) {
        switch (id) {
            case "gear":  return R.drawable.ic_alert_gear;
            case "cloud": return R.drawable.ic_alert_cloud;
            case "logo":  return R.drawable.ic_alert_logo;
            default:      return R.drawable.ic_alert_sync;
        }
    }

    /** Returns the channel id for the current buzz / status-icon settings,
     * creating that channel first if it doesn't exist yet. */
    private static String channel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        boolean buzz = buzz(ctx), icon = statusIcon(ctx);
        // Buzz wins over the icon flag: buzz on gives "pvq_buzz" whatever the icon flag is, buzz
        // off with icon on gives "pvq_low", and both off gives "pvq_min". An app can't raise a
        // channel's importance after creating it, so each combination gets its own channel instead
        // of one edited channel.
        String id = buzz ? "pvq_buzz" : icon ? "pvq_low" : "pvq_min";
        // An existing channel is left as it is, including any changes the user made in system
        // settings. When the manager is missing, the id is returned without creating anything.
        if (nm != null && nm.getNotificationChannel(id) == null) {
            String name = buzz ? "Quiet alert (buzz)" : icon ? "Quiet alert (icon)" : "Quiet alert";
            // Default importance lets the single buzz through, low shows a silent status-bar icon,
            // and min keeps the alert out of the status bar.
            NotificationChannel ch = new NotificationChannel(id, name,
                buzz ? NotificationManager.IMPORTANCE_DEFAULT
                     : icon ? NotificationManager.IMPORTANCE_LOW
                            : NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("A disguised hint that something new arrived");
            ch.setSound(null, null);
            ch.setShowBadge(false);
            ch.enableLights(false);
            if (buzz) {
                // One short vibration; the quiet channels keep vibration off.
                ch.enableVibration(true);
                // No delay, then one 120 ms pulse.
                ch.setVibrationPattern(new long[] {0, 120});
            } else {
                ch.enableVibration(false);
            }
            // The channel leaves lock-screen visibility to each notification, which post() sets
            // from the hide-on-lock-screen option.
            ch.setLockscreenVisibility(NotificationManager.VISIBILITY_NO_OVERRIDE);
            nm.createNotificationChannel(ch);
        }
        return id;
    }

    /**
     * Returns without touching the counter when the alert is off or added is zero or negative. The
     * counter is updated before building, so count already includes this post. From a cleared
     * state, a post of 2 gives count 2, and 2 > 2 is false, so it may alert. A following post of 1
     * gives count 3 > 1, so in single mode it updates silently.
     */
    public static void post(Context ctx, String wakeTag, int added) {
        if (!on(ctx) || added <= 0) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        SharedPreferences p = sp(ctx);
        int count = p.getInt("pvAlertCount", 0) + added;
        p.edit().putInt("pvAlertCount", count).putString("pvAlertLast", wakeTag).apply();

        // A fixed request code with FLAG_UPDATE_CURRENT means each post replaces the extras on the
        // same pending intent, so a tap targets the latest wakeTag. Newer Android versions require
        // an explicit mutability flag.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7301,
            new Intent(ctx, MainActivity.class)
                .putExtra("qs", "inbox:" + wakeTag)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // channel(ctx) runs here, so the channel exists before notify is called.
        Notification.Builder b = new Notification.Builder(ctx, channel(ctx))
            .setSmallIcon(iconRes(icon(ctx)))
            .setContentTitle(words(ctx))
            .setAutoCancel(true)   // tap or swipe — gone either way
            .setShowWhen(true)
            // Re-posting a stacked alert updates it silently; the
            // very first one may carry the one-time nudge.
            .setOnlyAlertOnce(single(ctx) && count > added)
            // Secret keeps the alert off the lock screen.
            .setVisibility(lockHide(ctx)
                ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_STATUS);
        // Tapping opens the inbox only when that is ticked — otherwise
        // the alert has no content intent and tapping does nothing.
        if (tapOpens(ctx)) b.setContentIntent(pi);

        // In separate mode the id is ID+1 plus the current millisecond count modulo 500, always 0
        // to 499. For example, a time ending in 1234 gives 234 and id 7535. A SecurityException
        // from notify is swallowed so posting never throws to the caller.
        try {
            // With "single" on, repeated texts update one alert;
            // otherwise each post gets its own id in the alert range.
            nm.notify(single(ctx) ? ID : ID + 1 + (int)(System.currentTimeMillis() % 500), b.build());
        } catch (SecurityException ignored) {}
    }

    /** Remove our alerts (all of them) and reset the counter. */
    public static void clear(Context ctx) {
        // The counter is reset first, even when the manager is unavailable, so the next post
        // starts from zero and may alert again.
        sp(ctx).edit().putInt("pvAlertCount", 0).apply();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            // Cancels every active notification of this app whose id lies in the alert range,
            // covering both single and separate ids. On any exception it falls back to cancelling
            // the single-mode id alone.
            for (StatusBarNotification sbn : nm.getActiveNotifications())
                if (sbn.getId() >= ID && sbn.getId() <= ID + 501)
                    nm.cancel(sbn.getId());
        } catch (Exception e) {
            nm.cancel(ID);
        }
    }

    /** Build the alert settings into the LinearLayout with id {@code card}.
     * @param card id of the LinearLayout to fill */
    public static void bindCard(final Activity act, int card) {
        // The card is emptied and rebuilt on each call, so calling it again doesn't duplicate
        // widgets. It returns quietly when the id isn't in the current layout.
        LinearLayout box = act.findViewById(card);
        if (box == null) return;
        box.removeAllViews();
        final SharedPreferences p = sp(act);

        // Changes are only stored in prefs here; post() reads them.

        Switch sw = new Switch(act);
        sw.setText("\uD83D\uDD14  Private message alert");
        sw.setTextSize(17);
        sw.setTypeface(sw.getTypeface(), android.graphics.Typeface.BOLD);
        sw.setChecked(on(act));
        box.addView(sw);

        box.addView(muted(act, "A quiet, disguised hint that a private contact"
            + " texted, in place of the hidden Messages pop-up. It never shows"
            + " a name or the text. Tapping it can open the \uD83D\uDD12 inbox"
            + " (your fingerprint lock applies) \u2014 or do nothing, if you"
            + " untick that below."));

        // Holds every option below the switch and is hidden while the alert is off.
        final LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        box.addView(body);

        // ---- Notification text: a few calm presets or your own. ---- //
        body.addView(heading(act, "Disguise wording"));
        final RadioGroup rgPre = new RadioGroup(act);
        String words = words(act);
        // isPre records whether the stored wording matched a preset. If none matched, Custom is
        // checked and the stored text goes into the field. Because words() falls back, blank
        // stored text shows the first preset as selected.
        boolean isPre = false;
        for (String w : WORDS) {
            RadioButton rb = new RadioButton(act);
            rb.setId(View.generateViewId());
            rb.setText(w);
            rb.setTag(w);
            rgPre.addView(rb);
            if (w.equals(words)) { rb.setChecked(true); isPre = true; }
        }
        final RadioButton rbCustom = new RadioButton(act);
        rbCustom.setId(View.generateViewId());
        rbCustom.setText("Custom:");
        // An empty tag marks Custom, and the group listener uses it to tell Custom apart from the
        // presets.
        rbCustom.setTag("");
        rgPre.addView(rbCustom);
        body.addView(rgPre);
        final EditText custom = new EditText(act);
        custom.setHint("Your own wording, e.g. Reminder");
        custom.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        custom.setSingleLine(true);
        // These initial setChecked and setText calls run before any listener is attached, so
        // building the card writes nothing to prefs.
        if (!isPre) {
            rbCustom.setChecked(true);
            custom.setText(words);
        }
        body.addView(custom);
        // Store a preset immediately; typing in the custom field selects
        // "Custom" and stores the typed text.
        rgPre.setOnCheckedChangeListener((g, id) -> {
            RadioButton sel = g.findViewById(id);
            // With no selection, sel is null and is treated like Custom. Choosing Custom stores
            // the field's current trimmed text, and if that is empty, words() later falls back to
            // the first preset.
            String tag = sel == null ? "" : (String) sel.getTag();
            if (!tag.isEmpty())
                p.edit().putString("pvAlertText", tag).apply();
            else
                p.edit().putString("pvAlertText",
                    custom.getText().toString().trim()).apply();
        });
        custom.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // Typing while a preset is selected switches to Custom. That fires the group
                // listener, which stores the field text, and the next line stores it again.
                // Clearing the field while a preset is selected changes nothing.
                if (!rbCustom.isChecked() && s.length() > 0) rbCustom.setChecked(true);
                if (rbCustom.isChecked())
                    p.edit().putString("pvAlertText", s.toString().trim()).apply();
            }
        });

        // ---- Status-bar icon: presets, including the app's own
        // logo. ---- //
        body.addView(heading(act, "Icon"));
        final RadioGroup rgIc = new RadioGroup(act);
        rgIc.setOrientation(LinearLayout.HORIZONTAL);
        for (String[] ic : ICONS) {
            RadioButton rb = new RadioButton(act);
            rb.setId(View.generateViewId());
            rb.setText(ic[1] + "  ");
            rb.setTag(ic[0]);
            rgIc.addView(rb);
            // Preselects the stored icon. If the stored id matches no option, no button starts
            // checked.
            if (ic[0].equals(icon(act))) rb.setChecked(true);
        }
        rgIc.setOnCheckedChangeListener((g, id) -> {
            RadioButton sel = g.findViewById(id);
            if (sel != null)
                p.edit().putString("pvAlertIcon",
                    (String) sel.getTag()).apply();
        });
        // Lets all four icon options scroll sideways on narrow screens.
        android.widget.HorizontalScrollView hs =
            new android.widget.HorizontalScrollView(act);
        hs.addView(rgIc);
        body.addView(hs);
        body.addView(muted(act, "Android shows notification icons as a plain"
            + " one-colour shape, so even the app logo stays low-key."));

        // ---- Getting attention. ---- //
        body.addView(heading(act, "Getting your attention (off = most discreet)"));
        // The label mentions the icon because channel() picks the buzz channel, with default
        // importance, whatever the status-icon flag is.
        body.addView(check(act,
            "One short buzz (also shows an icon in the status bar)",
            buzz(act),
            v -> p.edit().putBoolean("pvAlertBuzz", v).apply()));
        body.addView(check(act, "Show an icon in the status bar",
            statusIcon(act),
            v -> p.edit().putBoolean("pvAlertStatus", v).apply()));
        body.addView(check(act, "Hide it on the lock screen", lockHide(act),
            v -> p.edit().putBoolean("pvAlertLockHide", v).apply()));
        body.addView(check(act, "One alert no matter how many texts"
            + " (it just updates)", single(act),
            v -> p.edit().putBoolean("pvAlertSingle", v).apply()));
        body.addView(check(act, "Tapping the alert opens the private inbox"
            + " (your app lock still applies). Untick so tapping does nothing"
            + " \u2014 just swipe it away.", tapOpens(act),
            v -> p.edit().putBoolean("pvAlertTap", v).apply()));

        // ---- Test: shows an alert even with the switch off —
        // and restores the switch and the counter afterwards. ---- //
        TextView test = new TextView(act, null, 0, R.style.Link);
        test.setText("Show a test alert");
        test.setPadding(0, dp(act, 8), 0, dp(act, 4));
        // apply() updates the in-memory prefs at once, so post() sees the forced on flag.
        // Afterwards the flag is restored, and the counter is set to 0 so the next real alert in
        // single mode isn't silenced. Any real running total is zeroed as well.
        test.setOnClickListener(x -> {
            boolean was = on(act);
            p.edit().putBoolean("pvAlertOn", true).apply();
            post(act, "test", 1);
            p.edit().putBoolean("pvAlertOn", was).putInt("pvAlertCount", 0).apply();
            Toast.makeText(act, "Pull down your notifications to see it",
                Toast.LENGTH_SHORT).show();
        });
        body.addView(test);

        // Initial visibility matches the stored switch, and the listener keeps it in step
        // afterwards.
        body.setVisibility(on(act) ? View.VISIBLE : View.GONE);
        // Turning the switch off also calls clear(), which cancels showing alerts and resets the
        // counter.
        sw.setOnCheckedChangeListener((v, c) -> {
            p.edit().putBoolean("pvAlertOn", c).apply();
            body.setVisibility(c ? View.VISIBLE : View.GONE);
            // Switching off removes any alert still showing.
            if (!c) clear(act);
        });
    }

    /**
     * Callback that receives the new checkbox state, so check() doesn't need to know which pref
     * key it writes.
     */
    private interface Bool { void set(boolean v); }

    /**
     * The initial state is set before the listener is attached, so only later toggles call set.
     */
    private static CheckBox check(Activity act, String text, boolean on, Bool set) {
        CheckBox cb = new CheckBox(act);
        cb.setText(text);
        cb.setChecked(on);
        cb.setOnCheckedChangeListener((v, c) -> set.set(c));
        return cb;
    }

    /**
     * Bold section title with fixed top and bottom padding, given in dp.
     */
    private static TextView heading(android.content.Context ctx, String text) {
        TextView h = new TextView(ctx);
        h.setText(text);
        h.setTextSize(14);
        h.setTypeface(h.getTypeface(), android.graphics.Typeface.BOLD);
        h.setPadding(0, dp(ctx, 10), 0, dp(ctx, 2));
        return h;
    }

    /**
     * Secondary explanatory text styled by R.style.Muted.
     */
    private static TextView muted(android.content.Context ctx, String text) {
        TextView t = new TextView(ctx, null, 0, R.style.Muted);
        t.setText(text);
        return t;
    }

    /**
     * Converts dp to whole pixels by rounding. For example, 8 dp at density 2.75 gives 22 px.
     */
    private static int dp(android.content.Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
