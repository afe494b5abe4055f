/*
 * What happened with texts and calls from numbers not in contacts, kept as a JSON array in
 * unknown_history.json (the file Backup carries), one object per entry under the keys "n"
 * (number), "a" (action), "b" (text) and "w" (time). Like Vault, each change loads the whole file,
 * changes it in memory and writes it back, synchronized on the class, and only the newest MAX
 * entries are kept.
 */
package com.talvalia.autoreply;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The unknown-number and call history. */
public class History {
    private static final String FILE = "unknown_history.json";
    private static final int MAX = 500;
    /** Set by the last load when the file was there but couldn't be read in full. */
    private static boolean unreadable;

    public static class Entry {
        public final String number;
        public final String action;
        public final String body;
        public final long time;

        Entry(String number, String action, String body, long time) {
            this.number = number; this.action = action; this.body = body; this.time = time;
        }
    }

    /** Adds one entry, stamped now. */
    public static synchronized void record(Context ctx, String number, String action, String body) {
        List<Entry> all = load(ctx);
        Collections.reverse(all);       // oldest first, so the trim drops the oldest
        all.add(new Entry(number, action, body == null ? "" : body, System.currentTimeMillis()));
        while (all.size() > MAX) all.remove(0);
        save(ctx, all);
    }

    /** Newest first. */
    public static synchronized List<Entry> load(Context ctx) {
        List<Entry> out = new ArrayList<>();
        File f = new File(ctx.getFilesDir(), FILE);
        unreadable = false;
        if (!f.exists()) return out;
        try {
            JSONArray arr = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Entry(o.optString("n"), o.optString("a"), o.optString("b"), o.optLong("w")));
            }
        } catch (Exception e) {
            // Corrupt file: show what was read; save leaves the file alone.
            unreadable = true;
        }
        Collections.reverse(out);
        return out;
    }

    public static synchronized void clear(Context ctx) {
        new File(ctx.getFilesDir(), FILE).delete();
    }

    /** Oldest first in the file, as it was recorded. */
    private static void save(Context ctx, List<Entry> oldestFirst) {
        if (unreadable) return;    // every caller loads just before
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : oldestFirst) {
                arr.put(new JSONObject().put("n", e.number).put("a", e.action)
                        .put("b", e.body).put("w", e.time));
            }
            File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(new File(ctx.getFilesDir(), FILE));
        } catch (Exception ignored) {}
    }

    /** The key two allow-list entries are compared by: an address or name in lower case, a
     *  phone number by its digits. */
    public static String keyFor(String entry) {
        if (entry == null || entry.trim().isEmpty()) return "";
        String s = entry.trim();
        if (s.contains("@")) return s.toLowerCase(Locale.ROOT);
        if (ReplyLogic.looksLikeNumber(s)) return ReplyLogic.normalize(s);
        return s.toLowerCase(Locale.ROOT);
    }
}
