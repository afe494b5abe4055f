/*
 * Keeps per-activity counters as ints in a private "stats" preferences file and turns them into a
 * short report. bump() adds one to a named counter, get() reads it, and a key that was never
 * bumped reads as 0. reset() wipes every counter and records the reset time under "since"; since()
 * returns that time and sets it on first use. summary() reads each counter through line() in a
 * fixed order and keeps only the non-zero ones.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;

/** Simple activity counters kept since the last reset. */
public class Stats {
    public static final String REPLIES = "replies";
    public static final String DRIVING = "driving";
    public static final String VACATION = "vacation";
    public static final String KEYWORDS = "keywords";
    public static final String PRIVATE = "private";
    public static final String UNKNOWN = "unknown";
    public static final String SPAM = "spam";
    public static final String SCHEDULED = "scheduled";
    public static final String BIRTHDAYS = "birthdays";
    public static final String CALLS_BLOCKED = "callsBlocked";
    public static final String VOICEMAIL = "voicemail";
    public static final String CALL_TEXTS = "callTexts";
    public static final String ARCHIVED = "archived";

    /**
     * Going through the application context means every caller, whatever Context it holds, reads
     * and writes the same preferences file.
     */
    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    public static void bump(Context context, String key) {
        SharedPreferences s = sp(context);
        // A missing key reads as 0, so the first bump stores 1. apply() writes asynchronously, but
        // a get() made right after sees the new value in memory.
        s.edit().putInt(key, s.getInt(key, 0) + 1).apply();
    }

    public static int get(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    public static void reset(Context context) {
        // Both edits share one editor. The counters are removed and the new "since" stamp is
        // written together.
        sp(context).edit().clear().putLong("since", System.currentTimeMillis()).apply();
    }

    public static long since(Context context) {
        SharedPreferences s = sp(context);
        long since = s.getLong("since", 0);
        // 0 means no reset has been recorded yet. The first call stamps the current time and saves
        // it, so later calls return that same start time.
        if (since == 0) {
            since = System.currentTimeMillis();
            s.edit().putLong("since", since).apply();
        }
        return since;
    }

    /** Human-readable lines, one per non-zero counter. Empty when nothing happened. */
    public static String summary(Context context) {
        StringBuilder b = new StringBuilder();
        line(b, context, REPLIES, "💬", "auto-reply", "auto-replies");
        line(b, context, DRIVING, "🚗", "driving reply", "driving replies");
        line(b, context, VACATION, "🏖️", "vacation reply", "vacation replies");
        line(b, context, KEYWORDS, "🔑", "keyword answer", "keyword answers");
        line(b, context, PRIVATE, "🔒", "private message saved", "private messages saved");
        line(b, context, UNKNOWN, "❓", "unknown number handled", "unknown numbers handled");
        line(b, context, SPAM, "🚫", "spam text filtered", "spam texts filtered");
        line(b, context, CALLS_BLOCKED, "📵", "call blocked", "calls blocked");
        line(b, context, VOICEMAIL, "📞", "call sent to voicemail", "calls sent to voicemail");
        line(b, context, CALL_TEXTS, "💬", "text after a call", "texts after calls");
        line(b, context, ARCHIVED, "📥", "private chat archived", "private chats archived");
        line(b, context, SCHEDULED, "⏰", "scheduled text sent", "scheduled texts sent");
        line(b, context, BIRTHDAYS, "🎂", "birthday text sent", "birthday texts sent");
        // trim() drops the newline after the last line. When every counter is zero nothing was
        // appended, so the result is an empty string.
        return b.toString().trim();
    }

    private static void line(StringBuilder b, Context context, String key,
                             String emoji, String single, String plural) {
        int n = get(context, key);
        // Counters that are zero or negative are skipped. n == 1 picks the singular, so spam = 3
        // gives "🚫 3 spam texts filtered\n".
        if (n > 0) b.append(emoji).append(' ').append(n).append(' ')
                .append(n == 1 ? single : plural).append('\n');
    }
}
