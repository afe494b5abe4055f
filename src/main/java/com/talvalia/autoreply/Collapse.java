/*
 * Turns each qualifying card under the root LinearLayout of the given ScrollViews into a
 * collapsible section, and lets the user reorder those cards by long-pressing their headers. setup
 * finds the cards. fold rebuilds each card into a header plus a body container and returns its
 * tappable title views. Page then records the cards, their keys and their original child slots,
 * and applies any saved order. Open flags are stored as "open:<key>" and orders as "order:<page>"
 * newline-joined key lists, both in the "ui" prefs file. A card's key is its trimmed title text,
 * which fold tags on the card and Page.add reads back, so fold must run first.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives every card-style sub-list on a page a chevron header so it can be
 * collapsed.  Collapse state persists in prefs ("ui" file) so the user's
 * preferred shape of the page survives app restarts.
 *
 * A card is a vertical LinearLayout whose header is a bold, id-less TextView
 * of at least 15.5sp, a horizontal row starting with such a TextView, or a
 * toggle (any CompoundButton other than a CheckBox).
 */
public class Collapse {
    private static final String PREFS = "ui";
    /** Sections that start open the first time the page is seen. */
    private static final Set<String> OPEN_BY_DEFAULT = new HashSet<>(Arrays.asList(
            "Reply message", "Setup checklist", "History", "Call history",
            "\uD83D\uDCDC  Event log"));

    /**
     * Tag slot on each folded card that holds its key; Page reads it for saved orders and for the
     * move dialog title.
     */
    private static final int TAG_KEY = R.id.card_key;

    /**
     * Ids that are not ScrollViews, empty ScrollViews, and ScrollViews whose first child is not a
     * LinearLayout are skipped without error. The page name is the id's resource entry name, so a
     * saved order belongs to one ScrollView id.
     */
    public static void setup(Activity a, int... scrollIds) {
        for (int sid : scrollIds) {
            View v = a.findViewById(sid);
            if (!(v instanceof ScrollView)) continue;
            ScrollView s = (ScrollView) v;
            if (s.getChildCount() == 0) continue;
            View c = s.getChildAt(0);
            if (!(c instanceof LinearLayout)) continue;
            final LinearLayout root = (LinearLayout) c;
            final Page page = new Page(a, s, root, a.getResources().getResourceEntryName(sid));
            for (int i = 0; i < root.getChildCount(); i++) {
                View cell = root.getChildAt(i);
                if (!(cell instanceof LinearLayout)) continue;
                LinearLayout card = (LinearLayout) cell;
                // fold changes only the card's own children, never root's, so the index i stays
                // valid for the rest of the loop; null means the card was left untouched.
                View[] titles = fold(a, card);
                if (titles != null) page.add(card, i, titles);
            }
            // Runs once per page after every card is registered, because place needs the full card
            // set to fill the card slots.
            page.applySavedOrder();
        }
    }

    /** Clears every saved card order, back to the built-in layout. */
    public static void resetOrder(Activity a) {
        SharedPreferences sp = a.getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor ed = sp.edit();
        // Only order entries are removed and open flags are kept; pages already built keep their
        // current order until setup runs again.
        for (String key : sp.getAll().keySet()) if (key.startsWith("order:")) ed.remove(key);
        ed.apply();
    }

    /** A page is the cards of one ScrollView plus the order they live in. */
    private static class Page {
        final Activity a;
        final ScrollView scroll;
        final LinearLayout root;
        final String name;
        /** cards in their current order, their keys and the child slots they occupy. */
        final List<LinearLayout> cards = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        /**
         * original holds the root child indices that cards occupy; place refills exactly these
         * slots, so cards only trade places with other cards.
         */
        final List<Integer> original = new ArrayList<>();

        Page(Activity a, ScrollView s, LinearLayout r, String name) {
            this.a = a; this.scroll = s; this.root = r; this.name = name;
        }

        void add(LinearLayout card, int idx, View[] titles) {
            cards.add(card);
            // Two cards with the same title get the same key; applySavedOrder's indexOf then
            // matches only the first, and the other is appended after the ordered ones.
            keys.add((String) card.getTag(TAG_KEY));
            original.add(idx);
            // Long-press the header title or toggle to reorder.
            for (View t : titles) {
                if (t == null) continue;
                t.setLongClickable(true);
                // Returning true consumes the long press, so the header's collapse click does not
                // also fire.
                t.setOnLongClickListener(v -> { menu(card); return true; });
            }
        }

        private SharedPreferences sp() {
            return a.getSharedPreferences(PREFS, 0);
        }

        /** Reorders the currently attached cards to the saved order, if any. */
        void applySavedOrder() {
            String saved = sp().getString("order:" + name, "");
            // A missing or empty saved order, or fewer than two cards, leaves the layout as built.
            if (saved.isEmpty() || cards.size() < 2) return;
            // Example: saved "A\nC" with cards [A, B, C] yields [A, C], then B is appended to give
            // [A, C, B]. Saved keys that match no current card are ignored.
            List<String> wanted = new ArrayList<>(Arrays.asList(saved.split("\n")));
            List<LinearLayout> ordered = new ArrayList<>();
            for (String key : wanted) {
                int i = keys.indexOf(key);
                if (i >= 0 && !ordered.contains(cards.get(i))) ordered.add(cards.get(i));
            }
            // Cards missing from the saved order go after the others.
            for (LinearLayout c : cards) if (!ordered.contains(c)) ordered.add(c);
            place(ordered);
        }

        /** Puts cards in the given order by rebuilding the whole child list. */
        private void place(List<LinearLayout> ordered) {
            int n = root.getChildCount();
            // Example: root [hdr, A, sep, B, C] with original [1, 3, 4] and ordered [C, A, B]
            // gives slots [hdr, C, sep, A, B]; the non-card views stay at 0 and 2.
            List<Integer> sorted = new ArrayList<>(original);
            Collections.sort(sorted);
            // Non-card views keep their original slots.
            View[] slots = new View[n];
            for (int i = 0; i < n; i++) {
                View cell = root.getChildAt(i);
                if (!cards.contains(cell)) slots[i] = cell;
            }
            for (int j = 0; j < sorted.size() && j < ordered.size(); j++) {
                slots[sorted.get(j)] = ordered.get(j);
            }
            // Every child is detached and re-added in slot order; a null slot, left when ordered
            // is shorter than sorted, is skipped.
            root.removeAllViews();
            for (View v : slots) if (v != null) root.addView(v);
            // Re-anchor the bookkeeping to the new slot positions.
            cards.clear();
            cards.addAll(ordered);
            keys.clear();
            for (LinearLayout c : ordered) keys.add((String) c.getTag(TAG_KEY));
            // original now matches the sorted slots, so cards.get(j) sits at root index
            // original.get(j).
            original.clear();
            original.addAll(sorted);
        }

        private void menu(LinearLayout card) {
            // i is the card's index when the menu opens; the click handler reuses it as the card's
            // position in its copy of cards.
            int i = cards.indexOf(card);
            if (i < 0) return;
            String[] items = {"\u2B06  Move up", "\u2B07  Move down", "\u23EB  Move to top",
                    "\u23EC  Move to bottom"};
            new AlertDialog.Builder(a).setTitle("Move \u201c" + card.getTag(TAG_KEY) + "\u201d")
                    .setItems(items, (d, w) -> {
                        List<LinearLayout> ordered = new ArrayList<>(cards);
                        ordered.remove(card);
                        // Targets index into the list with the card already removed: up is i-1,
                        // down is i+1, top is 0 and bottom is the end. Clamping keeps Move up on
                        // the first card at 0. Example: card at index 2 of 4, Move down gives to=3
                        // on a 3-item list, so the card goes last.
                        int to = w == 0 ? i - 1 : w == 1 ? i + 1 : w == 2 ? 0 : ordered.size();
                        to = Math.max(0, Math.min(ordered.size(), to));
                        ordered.add(to, card);
                        place(ordered);
                        StringBuilder sb = new StringBuilder();
                        // keys was just rebuilt by place, so this persists the new order as
                        // newline-joined keys.
                        for (String k : keys) { if (sb.length() > 0) sb.append('\n'); sb.append(k); }
                        sp().edit().putString("order:" + name, sb.toString()).apply();
                        // Posted so the scroll runs after the relayout caused by re-adding views,
                        // when getTop() gives the card's new position; 12dp of space stays above
                        // it.
                        scroll.post(() -> scroll.smoothScrollTo(0,
                                Math.max(0, card.getTop() - dp(a, 12))));
                    }).setNegativeButton("Cancel", null).show();
        }
    }

    /** Converts a card into a collapsible section; returns its title views
     *  (the header text and, if there was one, its toggle) or null. */
    private static View[] fold(Activity a, LinearLayout card) {
        // Only vertical cards with a header and at least one more child qualify; every null return
        // below happens before the card is changed.
        if (card.getOrientation() != LinearLayout.VERTICAL) return null;
        if (card.getChildCount() < 2) return null;

        View v0 = card.getChildAt(0);

        TextView title = null;
        CompoundButton of = null;
        int bodyStart;

        // The three header shapes are tried in this order, and any other first child leaves the
        // card unchanged.
        if (isTitle(a, v0)) {
            // card whose first child already is the title
            title = (TextView) v0;
            bodyStart = 1;
        } else if (v0 instanceof LinearLayout
                && ((LinearLayout) v0).getOrientation() == LinearLayout.HORIZONTAL
                && ((LinearLayout) v0).getChildCount() > 0
                && isTitle(a, ((LinearLayout) v0).getChildAt(0))) {
            // title inside a header row
            title = (TextView) ((LinearLayout) v0).getChildAt(0);
            bodyStart = 1;
        } else if (v0 instanceof CompoundButton && !(v0 instanceof CheckBox)) {
            // a feature card whose title is its toggle; CheckBoxes are not
            // treated as card toggles.
            bodyStart = 1;
            // an explanatory line under the toggle belongs to the header
            View v1 = card.getChildAt(1);
            // A non-button, non-edit TextView with an id directly under the toggle stays in the
            // header; anything else there starts the body.
            if (v1 instanceof TextView && !(v1 instanceof Button) && !(v1 instanceof EditText)
                    && v1.getId() != View.NO_ID) bodyStart = 2;
            of = (CompoundButton) v0;
        } else {
            return null;
        }

        // children flagged "keep" stay visible under the header; everything
        // else folds.
        for (; bodyStart < card.getChildCount(); bodyStart++) {
            // Example: children [title, keep-tagged note, list] move bodyStart to 2, so only the
            // list folds.
            if (!"keep".equals(card.getChildAt(bodyStart).getTag())) break;
        }
        // If every child after the header is tagged keep, there is nothing to fold and the card is
        // not registered.
        if (card.getChildCount() <= bodyStart) return null;

        // wrap the body-and-beyond in a container
        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        // Removing at bodyStart shifts the next child into that index, so the tail moves into body
        // in its original order.
        while (card.getChildCount() > bodyStart) {
            View v = card.getChildAt(bodyStart);
            card.removeViewAt(bodyStart);
            body.addView(v);
        }
        card.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // turn a CompoundButton header into a text header + separate toggle,
        // so tapping the label collapses while the switch stays independent
        final CompoundButton toggle = of;
        TextView header = title;
        String key;
        if (of != null) {
            CharSequence ttl = of.getText();
            // For toggle cards the key is the toggle's trimmed label, read before the label is
            // cleared.
            key = ttl.toString().trim();
            TextView h = new TextView(a, null, 0, R.style.CardTitle);
            h.setText(ttl);
            h.setPadding(0, dp(a, 6), dp(a, 8), dp(a, 6));
            // The toggle stays visually unlabelled; its label moves to h, and screen readers get
            // the description instead.
            of.setText("");
            of.setContentDescription(ttl.toString().trim() + " on or off");
            // later label changes on the toggle move onto the header text,
            // keeping its chevron, and the toggle itself stays unlabelled.
            of.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int a0, int b, int c) {}
                @Override
                public void onTextChanged(CharSequence s, int a0, int b, int c) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Skips the empty text that this listener's own setText("") produces, which
                    // also stops it from re-triggering itself.
                    if (s.length() == 0) return;
                    String old = h.getText().toString();
                    // Keeps whichever state prefix h currently shows and puts the new label after
                    // it.
                    old = old.startsWith("\u25BE") ? "\u25BE  " + s : "\u25B8  " + s;
                    h.setText(old);
                    toggle.setText("");
                }
            });
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The toggle, still at index 0, is taken out and re-added inside a row where h takes
            // all free width through weight 1.
            card.removeViewAt(0);
            row.addView(h, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(of, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(row, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header = h;
        } else {
            // the title text carries the stable key; the chevron prefix added
            // at render time is not part of it.
            key = title.getText().toString().trim();
        }

        // wire the click to the header
        final SharedPreferences sp = a.getSharedPreferences(PREFS, 0);
        final String openKey = "open:" + key;
        final TextView titleCopy = header;
        final TextView chevCopy = null;
        Runnable render = () -> {
            // Only titles in OPEN_BY_DEFAULT start open; once the user taps, the stored flag
            // decides.
            boolean open = sp.getBoolean(openKey, OPEN_BY_DEFAULT.contains(key));
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            // The header is rebuilt from its current text less the chevron, so prefixes never pile
            // up and a label changed after setup stays.
            if (titleCopy != null) titleCopy.setText((open ? "\u25BE  " : "\u25B8  ")
                    + titleCopy.getText().toString().replaceFirst("^[\u25BE\u25B8]  ", ""));
            if (chevCopy != null) chevCopy.setText(open ? "\u25BE" : "\u25B8");
            // a title sitting directly in the card gets a little space under
            // it while the card is open.
            if (titleCopy != null) {
                ViewGroup.LayoutParams lp = titleCopy.getLayoutParams();
                // Applies only to a title that is a direct child of the card; titles inside a
                // header row keep their margins.
                if (lp instanceof ViewGroup.MarginLayoutParams && titleCopy.getParent() == card) {
                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin = open ? dp(a, 6) : 0;
                    titleCopy.setLayoutParams(lp);
                }
            }
        };

        View.OnClickListener flip = v -> {
            // The stored flag, not the body's visibility, is the source of truth. apply() updates
            // the in-memory prefs at once, so render reads the new value.
            boolean wasOpen = sp.getBoolean(openKey, OPEN_BY_DEFAULT.contains(key));
            sp.edit().putBoolean(openKey, !wasOpen).apply();
            render.run();
        };
        if (header != null) {
            header.setOnClickListener(flip);
            // a title inside a header row takes the row's free width so the
            // whole row can be tapped, not just its text.
            if (header.getParent() != card) {
                ViewGroup.LayoutParams lp = header.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.width = 0;
                    llp.weight = 1f;
                    header.setLayoutParams(lp);
                }
            }
        }
        // The first render applies the saved or default state and adds the prefix before the card
        // is shown.
        render.run();

        // Set last; Page.add reads this tag as soon as fold returns.
        card.setTag(TAG_KEY, key);
        // of is null for text-header cards, and Page.add skips null entries.
        return new View[]{header, of};
    }

    private static boolean isTitle(Activity a, View v) {
        // Buttons and toggles extend TextView, so they are excluded explicitly.
        if (!(v instanceof TextView) || v instanceof Button || v instanceof CompoundButton) return false;
        // views with an id are content, not titles
        if (v.getId() != View.NO_ID) return false;
        TextView tv = (TextView) v;
        Typeface tf = tv.getTypeface();
        // text size in sp
        float sp = tv.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity;
        return tf != null && tf.isBold() && sp >= 15.5f;
    }

    private static int dp(Activity a, int v) {
        // Example: dp(a, 12) at density 3 is 36 pixels; fractions are cut off by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                a.getResources().getDisplayMetrics());
    }
}
