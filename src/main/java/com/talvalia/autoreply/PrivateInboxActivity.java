package com.talvalia.autoreply;

import android.app.Activity;

public class PrivateInboxActivity extends Activity {
    static final int[] PALETTE_BARS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};
    static final int[] ME_BARS = {0xFF546E7A, 0xFF3949AB, 0xFF6D4C41};
    static int colorIndex(Activity a, String name) { return 0; }
}
