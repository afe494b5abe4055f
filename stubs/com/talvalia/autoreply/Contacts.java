/*
 * Stand-in for the phone's Contacts provider (com.android.contacts), written from Auto Reply's own
 * queries: phone lookups by number, phone rows (all, by name, or the one a picker hands back),
 * birthday events, and the send-to-voicemail and ringtone columns that ContactFlags writes. The
 * contacts live in memory; install() registers the provider for a test or the start command.
 */
package com.talvalia.autoreply;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public class Contacts extends ContentProvider {

    /** One contact: its columns by name, and its numbers. */
    static final class Person {
        final Map<String, Object> columns = new HashMap<>();
        final List<String> numbers = new ArrayList<>();
        String birthday;   // "--MM-DD" or "YYYY-MM-DD", as the Contacts app stores it
    }

    final List<Person> people = new ArrayList<>();

    static Contacts install() {
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; returns its id. */
    long add(String name, String... numbers) {
        Person p = new Person();
        p.columns.put(ContactsContract.Contacts._ID, (long) people.size() + 1);
        p.columns.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        p.columns.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, 0);
        p.columns.put(ContactsContract.Contacts.CUSTOM_RINGTONE, null);
        for (String n : numbers) p.numbers.add(n);
        people.add(p);
        return people.size();
    }

    Person get(long id) { return people.get((int) id - 1); }

    /** The content URI of a contact's first phone row, as the contact picker returns it. */
    Uri phoneUri(long id) {
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id * 100));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        MatrixCursor out = new MatrixCursor(projection);
        if (path.get(0).equals("phone_lookup")) {
            String wanted = ReplyLogic.normalize(path.get(1));
            for (Person p : people) {
                for (String n : p.numbers) {
                    if (!wanted.isEmpty() && ReplyLogic.normalize(n).equals(wanted)) {
                        row(out, projection, p, n, 0);
                        break;
                    }
                }
            }
        } else if (path.size() >= 2 && path.get(1).equals("phones")) {
            long only = path.size() > 2 ? Long.parseLong(path.get(2)) : -1;
            String name = selection != null && selection.startsWith(ContactsContract.Contacts.DISPLAY_NAME)
                    ? args[0] : null;
            for (Person p : people) {
                for (int i = 0; i < p.numbers.size(); i++) {
                    long rowId = (Long) p.columns.get(ContactsContract.Contacts._ID) * 100 + i;
                    if (only >= 0 && rowId != only) continue;
                    if (name != null && !name.equals(p.columns.get(ContactsContract.Contacts.DISPLAY_NAME))) continue;
                    row(out, projection, p, p.numbers.get(i), i);
                }
            }
        } else if (path.get(0).equals("data")) {
            // Birthday events only: the one kind of Data row the app asks for.
            for (Person p : people) {
                if (p.birthday != null) row(out, projection, p, p.birthday, 0);
            }
        }
        return out;
    }

    /** A row in the asked-for columns; data1 is the number, or the event's date. */
    private static void row(MatrixCursor out, String[] projection, Person p, String data1, int index) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String col = projection[i];
            if (col.equals(ContactsContract.Data.DATA1)) values[i] = data1;
            else if (col.equals(ContactsContract.Data.CONTACT_ID)) values[i] = p.columns.get(ContactsContract.Contacts._ID);
            else if (col.equals(ContactsContract.CommonDataKinds.Phone.TYPE))
                values[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            else if (col.equals(ContactsContract.Data.IS_SUPER_PRIMARY)) values[i] = index == 0 ? 1 : 0;
            else values[i] = p.columns.get(col);
        }
        out.addRow(values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        if (!path.get(0).equals("contacts") || path.size() < 2) return 0;
        Person p = get(Long.parseLong(path.get(1)));
        for (String key : values.keySet()) p.columns.put(key, values.get(key));
        return 1;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
