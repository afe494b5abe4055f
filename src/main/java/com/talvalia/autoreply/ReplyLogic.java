/*
 * Decides whether an incoming text gets an automatic reply, and classifies it for spam and
 * reporting. Senders are reduced to digits and their last ten, then classified as email, short
 * code, toll-free, foreign, blocked area code or unknown contact. Message bodies are tested for
 * links, one-time codes, marketing prompts, spam rules and keyword rules. The skipReason methods
 * run these tests against Prefs settings in a fixed order and return a short human-readable
 * reason, or null to mean reply. Every method is static and holds no state; cooldowns and trips
 * rest on timestamps read from Prefs, such as lastReplyTo.
 */
package com.talvalia.autoreply;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reply-decision logic: sender classification, spam/keyword matching and skip reasons. */
public class ReplyLogic {

    /** Digits only, last 10 — so "(203) 555-0142" and "+1 203 555 0142" match. */
    public static String normalize(String number) {
        // Null becomes "" so callers can check lengths without a null test, and an empty result
        // never passes a ten-digit check.
        if (number == null) return "";
        // Every non-digit goes, so "+1 203 555 0142" becomes 11 digits and the leading 1 is cut,
        // giving "2035550142". Shorter results are returned whole, so a five-digit short code
        // stays five digits, which the under-seven-digit checks rely on.
        String d = number.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /** North American area codes in the Caribbean and Atlantic. */
    static final Set<String> CARIBBEAN = new HashSet<>(Arrays.asList(
        "242", "246", "264", "268", "284", "345", "441", "473", "649",
        "658", "664", "721", "758", "767", "784", "809", "829", "849",
        "868", "869", "876"));

    /** Why a sender's region is blocked, or null if it isn't. */
    public static String regionMatch(Prefs p, String sender) {
        // Emails and names are not number-like, so region rules never block them.
        if (sender == null || !looksLikeNumber(sender)) return null;
        String raw = sender.trim();
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() < 10) return null;      // short code or unparseable — never block
        String area = null;
        boolean foreign = false;
        // A leading "+" means the country code is written out, so its first digit decides between
        // North American and foreign.
        if (raw.startsWith("+")) {
            // E.164: +1 followed by exactly 10 digits is North American, anything else is foreign.
            if (digits.startsWith("1") && digits.length() == 11) area = digits.substring(1, 4);
            else foreign = true;
        } else if (digits.startsWith("011")) {
            foreign = true;                          // international prefix, no "+" given
        } else if (digits.length() == 10) {
            area = digits.substring(0, 3);           // 10 digits, no country code
        } else if (digits.length() == 11 && digits.startsWith("1")) {
            area = digits.substring(1, 4);           // leading 1, no "+"
        } else {
            foreign = true;                          // other international written without "+"
        }
        // Foreign numbers end here whether or not they are blocked, so the area-code lists never
        // apply to them; every non-foreign branch has set area.
        if (foreign) return p.regionForeign() ? "foreign number" : null;
        // Example: "+1 876 555 0100" gives digits "18765550100" and area "876", which is in
        // CARIBBEAN.
        if (p.regionCaribbean() && CARIBBEAN.contains(area)) return "Caribbean area code " + area;
        // This check runs even when Caribbean blocking is off, so a user-listed Caribbean code
        // still blocks, with the plain "area code" label.
        if (p.regionCodes().contains(area)) return "area code " + area;
        return null;
    }

    /** True if the sender is an email address rather than a phone number. */
    public static boolean isEmailSender(String sender) {
        return sender != null
            && sender.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    }

    /** True if the text contains a link or web address — the phishing tell. */
    public static boolean hasLink(String body) {
        if (body == null) return false;
        String b = body.toLowerCase();
        // The regex catches bare domains such as "pay-now.xyz/abc"; (?s) lets .* cross newlines,
        // so a domain on any line counts.
        return b.contains("http://") || b.contains("https://") || b.contains("www.")
            || b.matches("(?s).*\\b[a-z0-9-]+\\.(com|net|org|info|xyz|top|site|online|link|click|ly|io|co|us|me|cc|vip|shop|live)(/\\S*)?\\b.*");
    }

    /** Same area code and exchange (first 6 digits) as another number — a possible neighbor-spoof match. */
    public static boolean lookAlike(String sender, String other) {
        // Both numbers must normalize to a full ten digits, so a short code or empty sender never
        // matches; 2035550142 and 2035559999 match on "203555".
        String a = normalize(sender), b = normalize(other);
        return a.length() == 10 && b.length() == 10
            && a.substring(0, 6).equals(b.substring(0, 6));
    }

    /**
     * Only digits, "+", parentheses, hyphen, dot and whitespace are allowed, so "(203) 555-0142"
     * passes but any letter fails. A punctuation-only string like "()" also passes, so callers
     * that need real digits also check the normalized length.
     */
    public static boolean looksLikeNumber(String sender) {
        return sender != null && sender.matches("[0-9+()\\-.\\s]+");
    }

    /** Is Android's "Do Not Disturb" mode turned on right now? */
    public static boolean isDndOn(android.content.Context ctx) {
        android.app.NotificationManager nm =
            ctx.getSystemService(android.app.NotificationManager.class);
        // With no notification manager, DND counts as off.
        if (nm == null) return false;
        // INTERRUPTION_FILTER_ALL and INTERRUPTION_FILTER_UNKNOWN fall through to false; every
        // other listed filter silences something and counts as on.
        int f = nm.getCurrentInterruptionFilter();
        return f == android.app.NotificationManager.INTERRUPTION_FILTER_NONE
            || f == android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS
            || f == android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY;
    }

    /** Is the current time inside your scheduled away window? */
    public static boolean inSchedule(Prefs p) {
        // Calendar.getInstance reads the device's default time zone, so the window follows local
        // wall-clock time.
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Minutes since midnight, the same unit as startMin and endMin; 22:30 gives 1350.
        int now = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        int start = p.startMin(), end = p.endMin();
        if (start == end) return true;   // empty range = on all day
        // The end is exclusive: with 540 to 1020 (09:00 to 17:00), 17:00 itself is outside.
        if (start < end) return now >= start && now < end;
        // With start 1320 and end 420, 01:00 (60) passes through now < end, and 23:00 (1380)
        // passes through now >= start.
        return now >= start || now < end; // wraps past midnight, e.g. 22:00 -> 07:00
    }

    /** When you're "busy", should the reply be sent? True if ANY busy source says so. */
    public static boolean isBusy(android.content.Context ctx, Prefs p) {
        // With both busy flags off this is always false, so skipReason's busy mode then skips
        // every message.
        return (p.busyWhenDnd() && isDndOn(ctx))
            || (p.busyOnSchedule() && inSchedule(p));
    }

    /** Unknown sender: a real-looking number that isn't in your contacts. */
    public static boolean isUnknown(android.content.Context ctx, String sender) {
        // The seven-digit floor excludes short codes, and the contacts lookup runs last, only for
        // number-like senders.
        return looksLikeNumber(sender)
            && normalize(sender).length() >= 7
            && !ContactFlags.inContacts(ctx, sender);
    }

    // Toll-free NANP prefixes: 800/833/844/855/866/877/888.
    private static final String[] TOLL_FREE = {"800", "833", "844", "855", "866", "877", "888"};
    // Strong alert vocabulary — one hit is enough.
    private static final java.util.regex.Pattern ALERT_WORDS = java.util.regex.Pattern.compile(
        "(?i)\\b(code|codes|verification|verify|passcode|one[- ]?time|otp|pin|"
      + "security|login|log in|sign[- ]?in|2fa|authenticat\\w*|bank|account|fraud|"
      + "alert|transaction|card ending)\\b");
    // Digit runs typical of one-time codes.
    private static final java.util.regex.Pattern DIGIT_CODE = java.util.regex.Pattern.compile("\\b\\d{4,8}\\b");
    // Code-context words that, together with a digit run, make a message code-shaped.
    private static final java.util.regex.Pattern CODE_WORDS = java.util.regex.Pattern.compile(
        "(?i)\\b(code|codes|verification|verify|passcode|one[- ]?time|otp|pin|2fa|authenticat\\w*)\\b");

    /**
     * Does an unknown sender look like a machine rather than a person? Toll-free senders
     * always count, and so do code-shaped messages (a digit run plus a code word).
     *
     *   strict=true — alert vocabulary alone (bank, login, fraud, verify...) also counts.
     */
    public static boolean looksAutomated(String sender, String body, boolean strict) {
        // normalize turns a null sender into "", so the toll-free test is skipped.
        String num = normalize(sender);
        // "+1 800 555 0100" normalizes to "8005550100" and matches "800"; only a full ten-digit
        // number is tested.
        if (looksLikeNumber(sender) && num.length() == 10) {
            for (String p : TOLL_FREE)
                if (num.startsWith(p)) return true;
        }
        if (body == null) return false;
        // Without strict, alert words such as "bank" alone do not count.
        if (strict && ALERT_WORDS.matcher(body).find()) return true;
        // The two patterns are searched separately, so the digit run and the code word may sit
        // anywhere. "Your code is 482913" matches; a nine-digit run does not fit \d{4,8}.
        return DIGIT_CODE.matcher(body).find()
            && CODE_WORDS.matcher(body).find();
    }

    /** A digit run plus a code word — a verification-code message. */
    public static boolean hasCode(String body) {
        // The same two-part test as the end of looksAutomated, without the toll-free or strict
        // checks.
        return body != null && DIGIT_CODE.matcher(body).find()
            && CODE_WORDS.matcher(body).find();
    }

    /** Marketing text, anywhere in the body:
     *  - a reply/text/respond prompt followed by an optionally quoted keyword
     *    (Reply YES, text "STOP", respond INFO, text START),
     *  - the phrases opt out, unsubscribe, or msg & data rates. */
    private static final java.util.regex.Pattern MARKETING = java.util.regex.Pattern.compile(
        "(?i)(\\b(reply|text|respond)\\s+[\"'\u201c]?(yes|y|stop|start|info)\\b"
      + "|\\bopt[- ]?out\\b|\\bunsubscribe\\b|msg\\s*(&|and)\\s*data\\s*rates)");

    /** Common spam phrases. */
    public static final String[] COMMON_SPAM = {"car warranty", "extended warranty", "you've won", "you have won",
        "claim your prize", "gift card", "final notice", "student loan forgiveness", "crypto", "bitcoin", "act now",
        "limited time offer", "pre-approved", "click here", "your package could not be delivered", "toll payment",
        "unpaid toll", "reply yes", "stock pick", "buying opportunity", "rebound", "analysts", "trade alert",
        "insider", "guaranteed returns"};

    /**
     * find() lets the prompt appear anywhere; 'Text "STOP" to end' matches through text, a quote
     * and stop.
     */
    public static boolean isMarketing(String body) {
        return body != null && MARKETING.matcher(body).find();
    }
    /** A short code (3–6 digits). */
    public static boolean isShortCode(String sender) {
        if (!looksLikeNumber(sender)) return false;
        // normalize caps the length at ten; "72345" gives 5 and counts, while seven or more digits
        // do not.
        int len = normalize(sender).length();
        return len >= 3 && len <= 6;
    }


    /**
     * The number behind a sender: a private contact's stored number, the sender itself
     * if it is a phone number, otherwise null.
     */
    public static String numberFor(Prefs p, String sender) {
        // Each entry pairs c[0], compared ignoring case and outer spaces, with c[1], which is
        // returned as stored; the first match wins. sender must be non-null because trim is called
        // on it.
        for (String[] c : p.privateContacts()) {
            if (c[0].trim().equalsIgnoreCase(sender.trim())) return c[1];
        }
        // A phone-number sender is its own number.
        return looksLikeNumber(sender) ? sender : null;
    }

    /** Is this sender on a list — by contact name OR by phone number? */
    public static boolean onList(List<String[]> list, String sender) {
        // sender must be non-null.
        String s = sender.trim();
        boolean senderIsNumber = looksLikeNumber(s);
        for (String[] c : list) {
            // The c[0] comparison works for any sender, number or name, ignoring case.
            if (c[0].trim().equalsIgnoreCase(s)) return true;
            // Numbers are compared after normalizing, so "+1 203-555-0142" equals a stored
            // "2035550142"; this applies only when the sender is number-like.
            if (senderIsNumber && normalize(c[1]).equals(normalize(s))) return true;
        }
        return false;
    }

    /** Why we won't send a one-per-trip driving reply, or null if we will. */
    public static String driveSkipReason(Prefs p, String sender, String address) {
        // The same under-seven-digit automated-sender rule as skipReason.
        if (looksLikeNumber(sender) && normalize(sender).length() < 7) return "automated sender";
        // Any reply to this address at or after the trip start counts, so each address gets at
        // most one driving reply per trip until driveTripStart moves.
        if (p.lastReplyTo(address) >= p.driveTripStart()) return "already sent the driving reply this trip";
        return null;
    }

    /** Why we won't send a once-per-day vacation reply, or null if we will. */
    public static String vacationSkipReason(Prefs p, String sender, String address, long now) {
        if (looksLikeNumber(sender) && normalize(sender).length() < 7) return "automated sender";
        // 24 hours is 86,400,000 ms, a rolling window from the last reply rather than a calendar
        // day, so a reply at 23:00 still blocks one at 08:00.
        if (now - p.lastReplyTo(address) < 24L * 60 * 60000) return "already sent the vacation reply today";
        return null;
    }

    /**
     * If the message matches a spam rule, returns the reason; null if the message
     * looks clean. Phrase matching is literal (a dot is a dot, not "any char").
     */
    public static String spamMatch(List<String[]> list, String sender, String body) {
        // Null body or sender becomes "", so phrase rules find nothing in an empty body.
        String b = body == null ? "" : body.toLowerCase();
        // num keeps every digit, including a written country code, while nn holds the last ten.
        String num = sender == null ? "" : sender.replaceAll("[^0-9]", "");
        String nn = normalize(sender);
        // Rules run in list order and the first hit is the reason; s[0] equal to "number" marks a
        // number rule, and any other value means a phrase.
        for (String[] s : list) {
            String v = s[1] == null ? "" : s[1].trim();
            if (v.isEmpty()) continue;
            if ("number".equals(s[0])) {
                String d = v.replaceAll("[^0-9]", "");
                if (d.isEmpty()) continue;
                // A rule of up to three digits also works as an area code: for rule "876" and
                // sender "+1 876 555 0100", num "18765550100" fails but nn "8765550100" passes.
                boolean nanp = d.length() <= 3 && nn.length() == 10 && nn.startsWith(d);
                // num.startsWith matches rules written with a country code, such as "1876"; the nn
                // test lets a longer prefix like "876555" match a sender that has one.
                if (nanp || num.startsWith(d) || (nn.length() == 10 && nn.startsWith(d)))
                    return "number " + v;
            } else if (b.contains(v.toLowerCase())) {
                return "\"" + v + "\"";
            }
        }
        return null;
    }

    /**
     * The first rule (list order = priority) whose keywords appear in the message
     * as whole words, or null if nothing matches. Keywords are a single word or a
     * comma-separated list, e.g. "late, 10 minutes, 10 mins".
     */
    public static String[] matchKeyword(List<String[]> rules, String body) {
        // A blank body never matches any rule.
        if (body == null || body.trim().isEmpty()) return null;
        String b = body.toLowerCase();
        for (String[] r : rules) {
            // A rule with a blank r[1] is passed over even if its keywords would match.
            if (r[1] == null || r[1].trim().isEmpty()) continue;
            // "late, 10 minutes" splits into "late" and "10 minutes"; empty pieces from extra
            // commas are skipped.
            for (String raw : r[0].split(",")) {
                String kw = raw.trim().toLowerCase();
                if (kw.isEmpty()) continue;
                java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                    "(?<![\\p{L}\\p{N}])" + java.util.regex.Pattern.quote(kw) + "(?![\\p{L}\\p{N}])");
                if (p.matcher(b).find()) return r;
            }
        }
        return null;
    }

    /** The rule's label: the first keyword/phrase from its keyword list. */
    public static String firstKeyword(String keywords) {
        // "late, 10 mins" gives "late". A string made only of commas splits to an empty array, so
        // it is returned trimmed; a null argument throws.
        String[] parts = keywords.split(",");
        return (parts.length == 0 ? keywords : parts[0]).trim();
    }

    /**
     * Why we should NOT auto-reply (ordered checks), or null if we should.
     */
    public static String skipReason(android.content.Context ctx, Prefs p, String sender,
                             String address, long now) {
        // Runs the regular reply path, with the contact-list and busy gates.
        return skipReason(ctx, p, sender, address, now, false);
    }

    /**
     * @param unknownPath true when evaluating the UNKNOWN-sender auto-reply — uses its own
     *                    switch and message and skips the contact-list and busy-hours gates;
     *                    the automated-sender and cooldown checks still apply.
     */
    public static String skipReason(android.content.Context ctx, Prefs p, String sender,
                             String address, long now, boolean unknownPath) {
        // Each path has its own on/off switch.
        if (unknownPath ? !p.unknownSwitch() : !p.enabled()) return "auto-reply is off";
        // Short codes (under 7 digits) are automated senders.
        if (looksLikeNumber(sender) && normalize(sender).length() < 7) return "automated sender";
        // The checks run in order and the first failure is returned: switch, automated sender,
        // list, busy, cooldown, empty message.
        if (!unknownPath) {
            // Optional restriction to senders on your list.
            if (p.contactsOnly() && !onList(p.contacts(), sender)) return "not on your list";
            // Busy mode: reply only while Do Not Disturb is on or the schedule window is open.
            if ("busy".equals(p.mode()) && !isBusy(ctx, p)) return "you're not busy right now";
        }
        // The floor of one minute means a zero or negative setting still gives 60,000 ms; the long
        // literal makes the multiplication long, and 15 minutes gives 900,000 ms.
        long cooldownMs = Math.max(1, p.cooldownMinutes()) * 60000L;
        if (now - p.lastReplyTo(address) < cooldownMs) return "already replied recently";
        // Each path checks its own message text.
        if ((unknownPath ? p.unknownMessage() : p.message()).trim().isEmpty()) return "reply message is empty";
        return null; // we should reply

    }
}
