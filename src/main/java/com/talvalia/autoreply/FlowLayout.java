/*
 * Places visible children in rows from left to right, starting a new row when the next child would
 * pass the inner width, with a 6 dp gap between children and between rows. onMeasure and onLayout
 * walk the same wrapping rule, so the height measured matches the positions given; GONE children
 * are skipped in both.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** A single ViewGroup that lays its children out left-to-right, wrapping to a new row
 *  when it runs out of width. */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context c) { super(c); }
    public FlowLayout(Context c, AttributeSet a) { super(c, a); }

    /**
     * Worked out from display density each time, so 6 dp is 18 px at density 3.
     */
    private int gap() { return Math.round(6 * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int max = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int gap = gap();
        int w = 0, h = 0, lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            // AT_MOST caps each child at the inner width (measureChild takes off the padding), so
            // one child can never be wider than a row.
            measureChild(c, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(wSpec), MeasureSpec.AT_MOST), hSpec);
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // A row wraps only if it already holds a child, so a child as wide as the row still
            // gets its own row instead of an empty row above it.
            if (w > 0 && w + cw > max) { h += lineH + gap; lineH = 0; w = 0; }
            w += cw + gap; lineH = Math.max(lineH, ch);
        }
        h += lineH + getPaddingTop() + getPaddingBottom();
        // Width always takes the full spec size; height is the content total resolved against the
        // parent's limit.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), resolveSize(h, hSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int max = r - l - getPaddingLeft() - getPaddingRight();
        int gap = gap();
        int x = 0, y = 0, lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // Same wrap test as onMeasure, using the widths measured there.
            if (x > 0 && x + cw > max) { x = 0; y += lineH + gap; lineH = 0; }
            int left = getPaddingLeft() + x, top = getPaddingTop() + y;
            c.layout(left, top, left + cw, top + ch);
            x += cw + gap; lineH = Math.max(lineH, ch);
        }
    }
}
