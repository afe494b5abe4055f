package com.talvalia.autoreply;

import android.app.Activity;

public class EventLogActivity extends Activity {
}
