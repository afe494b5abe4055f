/*
 * Reads and writes per-contact fields in the Contacts provider, matching contacts by phone number
 * through PhoneLookup's filter URI. setVoicemail and setSilentRing change SEND_TO_VOICEMAIL and
 * CUSTOM_RINGTONE on every matching contact. setSilentRing saves each replaced ringtone in the
 * app's prefs under oldRing_<contact id>, so turning it off can put that ringtone back. syncAll
 * recomputes both fields from the voicemail and blocked-call lists held in Prefs. Without the
 * needed permission, or when a query throws, methods return a fixed fallback instead of failing.
 */
package com.talvalia.autoreply;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-contact behaviours that live in the phone's own Contacts provider:
 * the "Send to voicemail" flag and a silent ringtone.
 *
 * Everything no-ops without the contacts permissions, which are optional.
 */
public class ContactFlags {
    /**
     * The number-based methods need both permissions; numberForName checks only the read
     * permission.
     */
    public static final String[] PERMS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    public static boolean granted(Context c) {
        for (String p : PERMS)
            if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /** Sets Android's "Send to voicemail" flag for every contact with this
     *  number.  Returns how many contacts were tagged. */
    public static int setVoicemail(Context c, String number, boolean on) {
        // A null or blank number, or a missing permission, returns 0 without querying.
        if (!granted(c) || number == null || number.trim().isEmpty()) return 0;
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        int n = 0;
        try (Cursor cur = c.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // One number can match several contacts; each one is updated and the changed row
            // counts are summed.
            while (cur != null && cur.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, on ? 1 : 0);
                n += c.getContentResolver().update(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                cur.getLong(0)),
                        cv, null, null);
            }
        } catch (Exception ignored) {}
        // Exceptions are swallowed, so after a failure n counts only the updates made before it.
        return n;
    }

    /** The app's bundled silent sound, as a ringtone URI. */
    static String silentUri(Context c) {
        // Built from the package name and the raw resource id, so every call gives the same
        // string, which is compared with the contact's stored ringtone below.
        return "android.resource://" + c.getPackageName() + "/" + R.raw.silence;
    }

    /**
     * Gives every contact with this number a silent ringtone, remembering and
     * restoring its old one.  The old value is kept in the app's own prefs so
     * toggling off puts back whatever was there, including having none.
     */
    public static void setSilentRing(Context c, String number, boolean on) {
        if (!granted(c) || number == null || number.trim().isEmpty()) return;
        SharedPreferences p = new Prefs(c).raw();
        String silent = silentUri(c);
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor cur = c.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.CUSTOM_RINGTONE}, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                long id = cur.getLong(0);
                String current = cur.getString(1);
                String key = "oldRing_" + id;
                ContentValues cv = new ContentValues();
                if (on) {
                    // Skipping contacts already on the silent URI keeps a second call from
                    // overwriting the saved original with the silent one.
                    if (silent.equals(current)) continue;
                    // A contact with no ringtone is saved as an empty string, which the restore
                    // branch turns back into a null ringtone.
                    p.edit().putString(key, current == null ? "" : current).apply();
                    cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, silent);
                } else {
                    if (!silent.equals(current)) continue;   // never replaced ours
                    String old = p.getString(key, "");
                    if (old.isEmpty()) cv.putNull(ContactsContract.Contacts.CUSTOM_RINGTONE);
                    else cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, old);
                    // The saved entry is dropped once the contact has been restored.
                    p.edit().remove(key).apply();
                }
                c.getContentResolver().update(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                        cv, null, null);
            }
        } catch (Exception ignored) {}
    }

    /** Whether the number belongs to any contact.  Without the contacts
     *  permission, or when the lookup fails, every number counts as a
     *  contact. */
    public static boolean inContacts(Context c, String number) {
        // Without permission every number is treated as a contact, the same result as a failed
        // lookup.
        if (!granted(c)) return true;
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor cur = c.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // Only the row count matters; a null cursor means not a contact.
            return cur != null && cur.getCount() > 0;
        } catch (Exception e) { return true; }
    }

    /** The display name of the contact with this number, or null. */
    public static String nameFor(Context c, String number) {
        if (!granted(c) || number == null || number.trim().isEmpty()) return null;
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor cur = c.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // When several contacts match, the first row's name is returned.
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (Exception ignored) {}
        return null;
    }

    /** The number a saved contact is filed under.  Null when there is no
     *  such contact or number, or the permission is missing. */
    public static String numberForName(Context c, String name) {
        // The trimmed name must equal the display name exactly; the first matching phone row's
        // number is returned.
        if (c.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return null;
        try (Cursor cur = c.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?",
                new String[]{name.trim()}, null)) {
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (Exception ignored) {}
        return null;
    }

    /** Reapplies every contact flag from the saved lists. */
    public static void syncAll(Context c, Prefs p) {
        if (!granted(c)) return;
        Set<String> vm = new HashSet<>();
        Set<String> blocked = new HashSet<>();
        // A list contributes only while its feature is on; entries are compared by
        // ReplyLogic.normalize of their second field.
        if (p.voicemailOn())
            for (String[] e : p.getList("voicemailContacts"))
                vm.add(ReplyLogic.normalize(e[1]));
        if (p.blockCallsOn())
            for (String[] e : p.getList("blockedCallContacts"))
                blocked.add(ReplyLogic.normalize(e[1]));
        boolean silentRing = p.vmSilent();

        // Both lists are walked even when a feature is off, so contacts from a disabled list are
        // set back to off. Blocking wins: a number in both sets goes to voicemail and gets no
        // silent ring. Example: vm={X}, blocked empty, vmSilent true gives X voicemail off and
        // silent ring on; with vmSilent false, X gets voicemail on and silent ring off.
        for (String list : new String[]{"voicemailContacts", "blockedCallContacts"})
            for (String[] e : p.getList(list)) {
                String n = ReplyLogic.normalize(e[1]);
                setVoicemail(c, e[1], blocked.contains(n)
                        || (vm.contains(n) && !silentRing));
                setSilentRing(c, e[1], vm.contains(n) && silentRing
                        && !blocked.contains(n));
            }
    }
}
