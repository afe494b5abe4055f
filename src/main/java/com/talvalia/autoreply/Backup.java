/*
 * Writes the app's shared preferences, two list files and, optionally, the private inbox file into
 * one JSON document, and rebuilds them from such a document. build tags each preference with its
 * type so that restore can use the matching setter. Given a password, it wraps the JSON in an
 * envelope encrypted with AES-GCM under a PBKDF2-derived key. needsPassword lets a caller decide
 * whether to ask for a password before calling restore. restore decrypts if needed, replaces
 * settings and files, carries the trial start forward, then reschedules work and resyncs contact
 * flags.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saves the settings, the lists and the private inbox to one optionally
 *  encrypted file, and puts them back on a new phone. */
public class Backup {

    /** Restoring an encrypted file that doesn't open because the password is
     *  wrong, as opposed to the file not being a backup at all. */
    public static class WrongPassword extends Exception {
        /**
         * Also thrown when the envelope is encrypted but no password was given.
         */
        WrongPassword() { super("wrong password"); }
    }

    private static final String SETTINGS = "settings";        // the shared prefs file name
    /**
     * Only these names and VAULT are ever written back on restore; any other entry under "files"
     * in a backup is ignored.
     */
    private static final String[] FILES = {"scheduled.json", "unknown_history.json"};
    private static final String VAULT = "vault.json";

    // A drive session broken off half way is local state, never need backing up nor restoring
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList(
            "driveConnected", "driveConnectedName", "driveTripStart", "drivePaused"));

    /** Build the backup file's contents. */
    public static byte[] build(Context ctx, boolean includePrivate, String password) throws Exception {
        JSONObject root = new JSONObject();
        root.put("app", "AutoReply");
        root.put("version", BuildConfig.VERSION_NAME);
        root.put("created", System.currentTimeMillis());
        // The free trial's start date rides along, so restoring to a fresh
        // install can't be used to reset the trial back to full strength
        root.put("trialStart", License.trialStart(ctx));

        // Every setting, wrapped in a tag for its type so the same kinds
        // (including string lists) come back
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // A boolean setting k=true becomes "k": {"t":"b","v":true}, and a string set becomes a
        // JSON array tagged "set". Values of other types are dropped.
        JSONObject s = new JSONObject();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (SKIP.contains(e.getKey())) continue;
            Object v = e.getValue();
            JSONObject o = new JSONObject();
            if (v instanceof Boolean)      o.put("t", "b").put("v", v);
            else if (v instanceof Integer) o.put("t", "i").put("v", v);
            else if (v instanceof Long)    o.put("t", "l").put("v", v);
            else if (v instanceof Float)   o.put("t", "f").put("v", ((Float) v).doubleValue());
            else if (v instanceof String)  o.put("t", "s").put("v", v);
            else if (v instanceof Set)     o.put("t", "set").put("v", new JSONArray((Set<?>) v));
            else continue;
            s.put(e.getKey(), o);
        }
        root.put("settings", s);

        JSONObject files = new JSONObject();
        for (String name : FILES) {
            String content = readFile(ctx, name);
            // A file that is missing or unreadable is left out of the backup, and restore then
            // leaves that file on the device untouched.
            if (content != null) files.put(name, content);
        }
        // Only include the private inbox when asked; a missing one is saved as an empty list
        if (includePrivate) {
            String vault = readFile(ctx, VAULT);
            // Saving "[]" for a missing vault means that restoring this backup replaces any inbox
            // already on the target with an empty one.
            files.put(VAULT, vault == null ? "[]" : vault);
        }
        root.put("files", files);
        // hasPrivate only shapes restore's log line and the summary it returns.
        root.put("hasPrivate", includePrivate);

        // toString(1) indents by one space, keeping the plain backup readable.
        byte[] plain = root.toString(1).getBytes(StandardCharsets.UTF_8);

        // A null or empty password returns the JSON unencrypted, and needsPassword then reports
        // false for it.
        if (password == null || password.isEmpty()) return plain;

        // Encrypt with a key worked out from the password
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal appends the authentication tag to the ciphertext, and
        // decryption checks it.
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        byte[] cipherText = c.doFinal(plain);

        // The envelope repeats the app tag, so needsPassword can recognise an encrypted backup
        // without decrypting it.
        JSONObject env = new JSONObject();
        env.put("app", "AutoReply");
        env.put("encrypted", true);
        env.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        env.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        env.put("data", Base64.encodeToString(cipherText, Base64.NO_WRAP));
        return env.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** What kind of file this is: true = needs a password, false = opens, null = not ours. */
    public static Boolean needsPassword(String text) {
        try {
            JSONObject root = new JSONObject(text);
            // optString gives an empty string when "app" is absent, so such JSON reports null,
            // meaning not a backup.
            if (!"AutoReply".equals(root.optString("app"))) return null;
            return root.optBoolean("encrypted", false);
        } catch (Exception e) {
            return null;
        }
    }

    /** Put a backup back. Returns a one-line summary; throws on a bad file or password.
     *  Set over whatever is here - this is meant for a fresh install. */
    public static String restore(Context ctx, String text, String password) throws Exception {
        JSONObject root = new JSONObject(text);
        if (root.optBoolean("encrypted", false)) {
            if (password == null || password.isEmpty()) throw new WrongPassword();
            byte[] salt = Base64.decode(root.getString("salt"), Base64.NO_WRAP);
            byte[] iv = Base64.decode(root.getString("iv"), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
            byte[] plain;
            try {
                // A wrong password makes the GCM tag check fail; any other failure of this decrypt
                // is reported as WrongPassword too.
                plain = c.doFinal(Base64.decode(root.getString("data"), Base64.NO_WRAP));
            } catch (Exception e) {
                // GCM refuses to decrypt when the password is wrong
                throw new WrongPassword();
            }
            // The decrypted payload replaces the envelope, so the app check and everything below
            // run on the inner JSON.
            root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        }
        if (!"AutoReply".equals(root.optString("app"))) throw new Exception("not an Auto Reply backup");

        // Settings: wipe the current ones, then lay the backup's over them
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // The editor applies clear() before the puts when committed, so keys absent from the
        // backup, including the SKIP ones, end up removed.
        SharedPreferences.Editor ed = prefs.edit().clear();
        // getJSONObject throws when "settings" is missing, which aborts before commit, so nothing
        // is changed.
        JSONObject s = root.getJSONObject("settings");
        Iterator<String> keys = s.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject o = s.getJSONObject(k);
            // An unknown or missing type tag skips that key.
            switch (o.optString("t")) {
                case "b":   ed.putBoolean(k, o.getBoolean("v")); break;
                case "i":   ed.putInt(k, o.getInt("v")); break;
                case "l":   ed.putLong(k, o.getLong("v")); break;
                case "f":   ed.putFloat(k, (float) o.getDouble("v")); break;
                case "s":   ed.putString(k, o.getString("v")); break;
                case "set":
                    Set<String> set = new HashSet<>();
                    JSONArray a = o.getJSONArray("v");
                    for (int i = 0; i < a.length(); i++) set.add(a.getString(i));
                    ed.putStringSet(k, set);
                    break;
            }
        }
        // commit writes synchronously, so the rescheduling below already reads the restored
        // settings.
        ed.commit();

        JSONObject files = root.optJSONObject("files");
        if (files != null) {
            Iterator<String> names = files.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Only VAULT and the FILES names are written, each through a temp file and a
                // rename.
                if (name.equals(VAULT) || Arrays.asList(FILES).contains(name))
                    writeFile(ctx, name, files.getString(name));
            }
        }

        // Carry the trial's start date across, so a reinstall followed by a
        // restore doesn't hand back a fresh free trial
        long trialStart = root.optLong("trialStart", 0);
        // When the backup has no positive trialStart, its creation time is used as the trial
        // start.
        if (trialStart <= 0) trialStart = root.optLong("created", 0);
        // Attempted only while License.unlocked is false; the log line is added only when
        // mergeTrialStart returns true.
        if (!License.unlocked(ctx) && License.mergeTrialStart(ctx, trialStart))
            new Prefs(ctx).addLog("🔒 Free trial counted from "
                    + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(trialStart))
                    + " (from the backup)");

        // Put the schedules back in motion and the contact flags back in sync
        Driving.reset(ctx);
        Scheduled.scheduleAll(ctx);
        Daily.scheduleNext(ctx);
        if (ContactFlags.granted(ctx) && License.allowed(ctx)) ContactFlags.syncAll(ctx, new Prefs(ctx));

        new Prefs(ctx).addLog("💾 Restored a backup from "
                + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(root.optLong("created")))
                + (root.optBoolean("hasPrivate") ? " (with private inbox)" : ""));
        // The summary depends on the backup's own hasPrivate flag, not on whether a vault entry
        // was found.
        return root.optBoolean("hasPrivate") ? "Settings, lists and private inbox restored."
                                             : "Settings and lists restored.";
    }

    /** PBKDF2 rounds, paired with the 16-byte random salt. GCM follows along,
     *  so a wrong or changed password never yields a half-garbled settings file. */
    private static final int ROUNDS = 120_000;

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over ROUNDS iterations; the same password
     * and salt always give the same key, which is how restore reproduces it.
     */
    private static SecretKeySpec key(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ROUNDS, 256);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    private static String readFile(Context ctx, String name) {
        File f = new File(ctx.getFilesDir(), name);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length, and the loop reads until it is full or the
            // stream ends, then decodes only the n bytes read.
            byte[] b = new byte[(int) f.length()];
            int n = 0, read;
            while (n < b.length && (read = in.read(b, n, b.length - n)) >= 0) n += read;
            return new String(b, 0, n, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read error returns null, the same as a missing file.
            return null;
        }
    }

    private static void writeFile(Context ctx, String name, String content) throws Exception {
        // Writing to name.tmp first means a failed write leaves the existing file in place; only a
        // successful rename replaces it.
        File tmp = new File(ctx.getFilesDir(), name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(ctx.getFilesDir(), name))) throw new Exception("couldn't save " + name);
    }
}
