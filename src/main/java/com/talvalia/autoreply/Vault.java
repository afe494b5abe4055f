/*
 * Stores messages from private contacts as a JSON array in vault.json, with one object per message
 * under the keys "s" (sender), "t" (text), "w" (time) and "m" (from me). Every operation loads the
 * whole file, changes the list in memory and writes it all back through save(). The methods are
 * synchronized on the class, so these read-modify-write cycles don't interleave within the
 * process. Msg.key() is the identity used both to skip duplicates in add() and to match entries in
 * remove().
 */
package com.talvalia.autoreply;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local JSON journal of messages from private contacts, kept in the app's
 * files directory and capped at the newest MAX entries.
 */
public class Vault {
    private static final String FILE = "vault.json";
    private static final int MAX = 2000;
    /** Set by the last load when vault.json was there but couldn't be read in full. */
    private static boolean unreadable;

    public static class Msg {
        public final String sender;
        public final String text;
        public final long time;
        public final boolean fromMe;

        public Msg(String sender, String text, long time) {
            this(sender, text, time, false);
        }

        public Msg(String sender, String text, long time, boolean fromMe) {
            this.sender = sender; this.text = text; this.time = time;
            this.fromMe = fromMe;
        }

        /**
         * NUL separators keep fields from running into one another. Two messages match only when
         * sender, time, text and direction are all equal.
         */
        String key() { return sender + '\0' + time + '\0' + text + '\0' + fromMe; }
    }

    public static synchronized List<Msg> load(Context context) {
        List<Msg> out = new ArrayList<>();
        File f = new File(context.getFilesDir(), FILE);
        unreadable = false;
        if (!f.exists()) return out;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length. The loop is needed because read() may
            // return fewer bytes than asked for.
            byte[] blob = new byte[(int) f.length()];
            int read = 0;
            while (read < blob.length) {
                int n = in.read(blob, read, blob.length - read);
                // If the file ends early, decoding goes ahead with the bytes already read.
                if (n < 0) break;
                read += n;
            }
            String plain = new String(blob, 0, read, StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(plain);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Missing fields default to "" text, time 0 and false. Messages parsed before a
                // bad entry stay in the returned list.
                out.add(new Msg(o.optString("s"), o.optString("t"), o.optLong("w"),
                        o.optBoolean("m")));
            }
        } catch (Exception e) {
            // Corrupt or unreadable file: show what was read rather than crash. save() then
            // refuses to write, so the file is never overwritten with this partial list.
            unreadable = true;
        }
        return out;
    }

    private static void save(Context context, List<Msg> messages) throws Exception {
        // Every caller loads just before saving, so this is the state of the list being saved.
        if (unreadable) throw new IOException(FILE + " couldn't be read");
        JSONArray arr = new JSONArray();
        for (Msg m : messages) {
            JSONObject o = new JSONObject();
            o.put("s", m.sender);
            o.put("t", m.text);
            o.put("w", m.time);
            // "m" is written only for true, and load() reads a missing flag as false.
            if (m.fromMe) o.put("m", true);
            arr.put(o);
        }
        // The full JSON is written to a side file first and then renamed over vault.json, so a
        // failed write leaves the previous journal in place.
        File tmp = new File(context.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(context.getFilesDir(), FILE))) {
            // A failed rename throws. Every caller catches it, and the old file stays as it was.
            throw new IOException("save failed");
        }
    }

    /** Adds messages, skipping exact duplicates. Returns how many were new. */
    public static synchronized int add(Context context, List<Msg> incoming) {
        if (incoming.isEmpty()) return 0;
        List<Msg> all = load(context);
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Msg m : all) seen.add(m.key());
        int fresh = 0;
        // Set.add returns false for a key already present, so duplicates are skipped both against
        // stored messages and within `incoming` itself.
        for (Msg m : incoming) if (seen.add(m.key())) { all.add(m); fresh++; }
        if (fresh == 0) return 0;
        // The list is sorted oldest first, so the trim below drops the oldest. For example, 1995
        // stored plus 10 new gives 2005, and the five oldest are removed.
        all.sort((a, b) -> Long.compare(a.time, b.time));
        while (all.size() > MAX) all.remove(0);
        try {
            save(context, all);
            return fresh;
        } catch (Exception e) {
            // When saving fails, 0 is reported and the file keeps its previous contents.
            return 0;
        }
    }

    public static synchronized int deleteOlderThan(Context context, long cutoffMillis) {
        List<Msg> all = load(context);
        List<Msg> keep = new ArrayList<>();
        // Messages stamped exactly at the cutoff are kept. The file is rewritten only when
        // something was removed, and a failed save returns 0.
        for (Msg m : all) if (m.time >= cutoffMillis) keep.add(m);
        int removed = all.size() - keep.size();
        if (removed > 0) {
            try { save(context, keep); } catch (Exception ignored) { return 0; }
        }
        return removed;
    }

    /** Deletes exactly the given messages. */
    public static synchronized void remove(Context context, List<Msg> toRemove) {
        java.util.Set<String> drop = new java.util.HashSet<>();
        for (Msg m : toRemove) drop.add(m.key());
        List<Msg> keep = new ArrayList<>();
        // The file is rewritten even when no message matched.
        for (Msg m : load(context)) if (!drop.contains(m.key())) keep.add(m);
        try { save(context, keep); } catch (Exception ignored) { }
    }

    public static synchronized void deleteSender(Context context, String sender) {
        List<Msg> all = load(context);
        List<Msg> keep = new ArrayList<>();
        // Sender matching is exact and case-sensitive.
        for (Msg m : all) if (!m.sender.equals(sender)) keep.add(m);
        try { save(context, keep); } catch (Exception ignored) { }
    }

    public static synchronized void clear(Context context) {
        // With the file gone, the next load() returns an empty list.
        new File(context.getFilesDir(), FILE).delete();
    }
}
