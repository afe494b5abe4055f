package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheTabAskedFor() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("openTab", "calls")).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageCalls).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pageReplies).getVisibility());
        // The helpers drew their cards: the licence box and the missed-call card's status.
        assertTrue(((android.widget.LinearLayout) a.findViewById(R.id.licenseBox)).getChildCount() > 0);
        assertEquals(3, new Prefs(a).lastTab());
        // A toggle card's label, changed after the cards fold, stays when the card is opened.
        TextView vacation = a.findViewById(R.id.vacationOn);
        vacation.setText("🏖️ Away");
        TextView head = (TextView) ((ViewGroup) vacation.getParent()).getChildAt(0);
        head.performClick();
        assertEquals("▾  🏖️ Away", head.getText().toString());
    }
}
