/*
 * Turns the stored theme preference into a light or dark choice, then sets the matching style and
 * font on an activity. Any stored value other than "dark" or "light", including "system", follows
 * the device's night-mode flag.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.content.Context;

/** Resolves the user's theme choice (system / light / dark) to an actual theme. */
public class Themes {
    public static final String SYSTEM = "system";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    public static boolean isDark(Context context) {
        String pref = new Prefs(context).theme();
        if (DARK.equals(pref)) return true;
        if (LIGHT.equals(pref)) return false;
        // "System": follow the OS setting.
        int mode = context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** Sets the light or dark theme and applies the chosen font. */
    public static void apply(Activity activity) {
        // setTheme only affects views inflated after it, so this has to run before the activity
        // sets its content view.
        activity.setTheme(isDark(activity)
                ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        Look.applyFont(activity);
    }

    /** Same, using the theme variants without an action bar. */
    public static void applyNoBar(Activity activity) {
        activity.setTheme(isDark(activity)
                ? R.style.AppTheme_Dark_NoBar : R.style.AppTheme_Light_NoBar);
        Look.applyFont(activity);
    }
}
