/*
 * Shows the saved templates from Prefs in a list dialog and puts the chosen one into the given
 * EditText. With no templates it shows a toast and returns without opening a dialog. In replace
 * mode, or when the field is empty, the template becomes the whole text. Otherwise it replaces the
 * current selection, or goes in at the cursor. Either way the cursor then moves to the end and the
 * field takes focus.
 */
package com.talvalia.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

/** Lets the user drop a saved template into a message box. */
public class Templates {

    public static void pick(Activity activity, EditText field, boolean replace) {
        Prefs p = new Prefs(activity);
        List<String> templates = p.templates();
        if (templates.isEmpty()) {
            Toast.makeText(activity, "No templates yet — add some in the Replies tab "
                    + "(Quick reply templates).", Toast.LENGTH_LONG).show();
            return;
        }
        // The lambda captures this array, so the dialog's `which` index maps straight to the
        // template shown at that position.
        String[] items = templates.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle("📋 Templates")
                .setItems(items, (d, which) -> {
                    String text = items[which];
                    if (replace || field.getText().length() == 0) {
                        field.setText(text);
                    } else {
                        // Insert at the cursor so a template can be added mid-draft.
                        int start = Math.max(0, Math.min(field.getSelectionStart(),
                                field.getSelectionEnd()));
                        int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
                        if (end < start) end = start;
                        field.getText().replace(start, end, text);
                    }
                    // The cursor goes to the end of the whole text, not to the end of the inserted
                    // template.
                    field.setSelection(field.getText().length());
                    field.requestFocus();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
