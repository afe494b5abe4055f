/*
 * Collects contacts that have both a birthday event and a phone number, works out the days until
 * each birthday, and sends a once-a-year text on the day. all runs two content-provider queries:
 * birthday events keyed by contact id, then every phone row matched back to those ids. It then
 * sorts the people by daysAway. parse and daysUntil turn stored date text into a month, a day and
 * a day count. sendToday picks out today's birthdays and records each send under a per-year key in
 * Prefs.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds birthdays in the phone's contacts. */
public class Birthdays {

    public static class Person {
        public String contactId;
        public String name;
        public String number;
        public int month;
        public int day;
        public int daysAway;           // 0 = today
        /**
         * "Ana Maria Lopez" gives "Ana"; a name with no space is returned whole, and a null name
         * gives "".
         */
        public String firstName() {
            String n = (name == null) ? "" : name.trim();
            int sp = n.indexOf(' ');
            return (sp > 0) ? n.substring(0, sp) : n;
        }
    }

    /** Every contact with a phone number and a birthday, soonest first. Month/day only -
     *  read from the contacts' birthday events. */
    public static List<Person> all(Context ctx) {
        List<Person> out = new ArrayList<>();
        // Without the contacts permission, the result is an empty list.
        if (!ContactFlags.granted(ctx)) return out;

        // 1. Birthday events on contacts
        Map<String, Person> byId = new HashMap<>();
        String[] bProj = {
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.START_DATE,
        };
        // The MIME type is bound as an argument, while TYPE_BIRTHDAY is written into the selection
        // as a plain integer.
        String bSel = ContactsContract.Data.MIMETYPE + "=? AND "
                + ContactsContract.CommonDataKinds.Event.TYPE + "="
                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        String[] bArgs = {
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        };
        try (Cursor c = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, bProj, bSel, bArgs, null)) {
            while (c != null && c.moveToNext()) {
                int[] md = parse(c.getString(2));
                if (md == null) continue;
                Person p = new Person();
                p.contactId = c.getString(0);
                p.name = c.getString(1);
                p.month = md[0];
                p.day = md[1];
                // A contact with more than one birthday event keeps whichever was read last.
                byId.put(p.contactId, p);
            }
        } catch (Exception ignored) {}
        if (byId.isEmpty()) return out;

        // 2. Each one's phone number - prefer the default / mobile number
        String[] nProj = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
        };
        // Reads every phone row on the device; rows for contacts with no parsed birthday are
        // skipped.
        try (Cursor c = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, nProj, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Person p = byId.get(c.getString(0));
                if (p == null) continue;
                // The first number seen is kept unless a later row is the super-primary default or
                // a mobile. Among several such rows, the last one read wins.
                if (p.number == null || c.getInt(3) != 0
                        || c.getInt(2) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    p.number = c.getString(1);
                }
            }
        } catch (Exception ignored) {}

        Calendar cal = Calendar.getInstance();
        for (Person p : byId.values()) {
            // Contacts with a birthday but no phone number are dropped from the result.
            if (p.number == null) continue;
            p.daysAway = daysUntil(cal, p.month, p.day);
            out.add(p);
        }
        out.sort((a, b) -> Integer.compare(a.daysAway, b.daysAway));
        return out;
    }

    /** Read a contact date allowing 1990-06-15, --06-15 or 06/15. month/day only. */
    static int[] parse(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        try {
            // "1990-06-15" and "--06-15" both give 6 and 15, as does "-06-15", since the year part
            // is optional.
            Matcher m = Pattern
                    .compile("^(?:\\d{4}|-)?-(\\d{1,2})-(\\d{1,2})").matcher(raw);
            if (m.find()) return valid(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            m = Pattern.compile("^(\\d{1,2})/(\\d{1,2})").matcher(raw);
            // "06/15/1990" also matches, because only the first two fields are read.
            if (m.find()) return valid(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } catch (Exception ignored) {}
        return null;
    }

    private static int[] valid(int month, int day) {
        // Only the ranges are checked, so 2/31 passes here and setMonthDay later clamps it to the
        // month's last day.
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        return new int[]{month, day};
    }

    /** Days from 'now' until this month/day comes round again (0 = today). */
    static int daysUntil(Calendar now, int month, int day) {
        // Both dates are taken at midnight, so the time of day never changes the count.
        Calendar today = (Calendar) now.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar next = (Calendar) today.clone();
        setMonthDay(next, month, day);
        // With today March 10 and a birthday of March 9, next moves to March 9 of the following
        // year, 364 days away, or 365 across a February 29.
        if (next.before(today)) {                       // already gone this year
            next.add(Calendar.YEAR, 1);
            setMonthDay(next, month, day);
        }
        // Rounding absorbs the 23- or 25-hour days around daylight-saving changes, which would
        // otherwise leave a fraction.
        return (int) Math.round((next.getTimeInMillis() - today.getTimeInMillis())
                / 86_400_000.0);
    }

    private static void setMonthDay(Calendar cal, int month, int day) {
        cal.set(Calendar.DAY_OF_MONTH, 1);              // guard against a short month
        // Without the day-1 step, setting February on a calendar sitting at January 31 would roll
        // over into early March.
        cal.set(Calendar.MONTH, month - 1);
        // A February 29 birthday falls on February 28 in a non-leap year.
        day = Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.DAY_OF_MONTH, day);
    }

    /** Text anyone whose birthday is today, once per person per year, and only anyone
     *  not already on the skip list. */
    public static void sendToday(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        if (!prefs.bdayOn() || !License.allowed(ctx)) return;
        Set<String> skip = prefs.bdaySkip();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (Person p : all(ctx)) {
            if (p.daysAway != 0 || skip.contains(p.contactId)) continue;
            // one shot a year, keyed so a fresh year re-arms it
            String key = "bday|" + p.contactId + "|" + year;
            // A key already stamped for this person and year means this year's text was sent.
            if (prefs.lastReplyTo(key) > 0) continue;
            Rotate.Pick pick = Rotate.pick(ctx, "bday", prefs.bdayMessage(), p.number);
            // Every {name} in the chosen text becomes the contact's first name.
            String msg = pick.text.replace("{name}", p.firstName());
            // The key is stamped before the send and reset to 0 on an error, so only a send that
            // reports no error stays recorded.
            prefs.markReplied(key, System.currentTimeMillis());
            String err = CallTextBack.sendSms(ctx, p.number, msg);
            if (err == null) {
                prefs.addLog("🎂 Sent a birthday text to " + p.name + pick.tag());
                Stats.bump(ctx, "birthdays");
            } else {
                prefs.markReplied(key, 0);   // don't count failures as sent, so a later run can retry
                prefs.addLog("🎂 Couldn't send the birthday text to " + p.name + ": " + err);
            }
        }
    }
}
