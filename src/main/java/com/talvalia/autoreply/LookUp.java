/*
 * Shows a dialog of web lookups for a number or address and opens the chosen site in the browser.
 * show() decides whether the address is phone-like and orders the sites with the last-used one
 * first. open() remembers that site, copies the number to the clipboard for SpyDialer, logs the
 * lookup and launches urlFor's link. A failed launch shows a toast.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * "Look up" — Google and a few spam-report sites about any number or address, from one
 * dialog. Only on an explicit tap. Text sent to the services: the phone number for the
 * phone-specific sites; for Google, the number or else the literal address string.
 */
public final class LookUp {

    // Google also works on names and emails; the others are phone-only.
    private static final String[][] SITES = {
            {"Google", "Spam reports and business listings"},
            {"SpyDialer", "Number copied — paste it into the search box"},
            {"800notes", "Other people's reports about this number"},
            {"WhoCallsMe", "Spam ratings and comments"},
    };

    private LookUp() {}

    public static void show(final Activity a, final String address) {
        // A null or blank address shows nothing.
        if (address == null || address.trim().isEmpty()) return;
        // Non-phone addresses only get Google; the last-used site goes first.
        boolean phoneLike = ReplyLogic.normalize(address).length() == 10
                && !address.contains("@");
        String last = new Prefs(a).raw().getString("lookUpLast", "Google");
        List<String[]> offered = new ArrayList<>();
        for (String[] s : SITES) {
            if (!phoneLike && !s[0].equals("Google")) continue;
            // The last-used site moves to the top and the rest keep SITES order; if the last-used
            // site is not offered, Google stays first.
            if (s[0].equals(last)) offered.add(0, s); else offered.add(s);
        }
        String[] labels = new String[offered.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = offered.get(i)[0] + "\n" + offered.get(i)[1];
        new AlertDialog.Builder(a)
                .setTitle("🔍 Look up " + address)
                .setItems(labels, (d, which) -> open(a, offered.get(which)[0], address))
                .setNegativeButton("Close", null).show();
    }

    static String urlFor(String site, String address) {
        String num = ReplyLogic.normalize(address);
        // For example, 5551234567 becomes 555-123-4567; any other length is used as it is.
        String dashed = num.length() == 10
                ? num.substring(0, 3) + "-" + num.substring(3, 6) + "-" + num.substring(6)
                : num;
        switch (site) {
            case "800notes":
                // For example, this gives .../Phone.aspx/1-555-123-4567.
                return "https://800notes.com/Phone.aspx/1-" + dashed;
            case "WhoCallsMe":
                return "https://whocallsme.com/Phone-Number.aspx/" + num;
            case "SpyDialer":
                return "https://www.spydialer.com/";   // number is on the clipboard to paste
            default:   // Google: quoted number (+ formatted) or quoted name/email
                // A ten-character number searches both forms, quoted and joined with OR; anything
                // else searches the raw address in quotes, and Uri.encode escapes the quotes and
                // spaces.
                String q = num.length() == 10 ? "\"" + dashed + "\" OR \"" + num + "\""
                        : "\"" + address + "\"";
                return "https://www.google.com/search?q=" + Uri.encode(q);
        }
    }

    static void open(Activity a, String site, String address) {
        Prefs prefs = new Prefs(a);
        // The choice is saved before launching, so the next dialog lists this site first even if
        // the browser fails to open.
        prefs.raw().edit().putString("lookUpLast", site).apply();
        if (site.equals("SpyDialer")) {   // the number is pasted into its search box, so copy it
            android.content.ClipboardManager cm = a.getSystemService(
                    android.content.ClipboardManager.class);
            String num = ReplyLogic.normalize(address);
            if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("number",
                    num.length() == 10 ? num : address));
            Toast.makeText(a, "Number copied — paste it into SpyDialer's search box",
                    Toast.LENGTH_LONG).show();
        }
        EventLog.add(a, "🔍 Looked up " + address + " on " + site);
        try {
            AppLock.internalNav = true;   // leaving to the browser — not a real exit
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlFor(site, address))));
        } catch (Exception e) {
            Toast.makeText(a, "Couldn't open a browser", Toast.LENGTH_SHORT).show();
        }
    }
}
