/*
 * Walks through the options menu, one entry per test. Each test picks an item by its title with
 * selectMenu and then checks the visible effect: the result view, a toast, the clipboard, a
 * recorded intent, or a launched screen. Robolectric records started activities instead of
 * creating them, so the About and Preferences tests take the recorded intent and launch it
 * themselves before inspecting the new screen.
 */
package de.elronex.v8test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu: result tools, execution time, samples page, search, about, preferences. */
public class MenuTest extends AppTest {
    @Test
    public void showsTheScriptCopiesAndClearsTheResult() throws Exception {
        start();
        writeScript("lib.js", "var lib = 1;\n");
        // The require line brings in lib.js, which only matters for Show JavaScript below; the
        // string 'copied' is the run's completion value and so becomes the result.
        run("//!require(lib.js)\n'copied'");
        selectMenu("Copy result to clipboard");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        selectMenu("Show JavaScript");
        // Show JavaScript fills the result view with the whole run source: the required file's
        // text first, then the script as typed, with its directive line kept.
        assertEquals("var lib = 1;\n//!require(lib.js)\n'copied'", result());
        selectMenu("Clear result");
        assertEquals("", result());
    }

    @Test
    public void executionTimeIsToastedOnceSwitchedOn() throws Exception {
        start();
        run("1");
        // The option is off by default, so a run before it is switched on shows no toast at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        selectMenu("Execution time");
        run("1");
        // Once the option is switched on, each run toasts its duration as a number followed by "
        // ms"; the pattern accepts either a point or a comma as the separator.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("[0-9.,]+ ms"));
    }

    @Test
    public void opensTheSamplesPage() {
        start();
        selectMenu("Open samples page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("https://"));
    }

    @Test
    public void searchesAllScriptsWithOrWithoutCase() throws Exception {
        start();
        writeScript("s1.js", "alpha\nNeedle here\n");
        writeScript("s2.js", "needle\n");
        writeScript("zz.js", "Needle last\n");
        // Searching without case must find all three files; the output appears after the dialog
        // closes, and waiting for zz.js, the last file listed, means the listing is complete.
        search("needle", false);
        idleUntil(() -> result().contains("zz.js"));
        assertTrue(result(), result().contains("-------- s1.js --------\n#1 Needle here\n-------- s2.js --------\n#0 needle\n"));
        search("Needle", true);
        idleUntil(() -> result().contains("zz.js"));
        // With case matching, s2.js's lowercase 'needle' drops out; since the whole result is
        // compared, no other file in the scripts folder may contain 'Needle' either.
        assertEquals("-------- s1.js --------\n#1 Needle here\n-------- zz.js --------\n#0 Needle last\n", result());
    }

    /**
     * Fills the search dialog's text field and match-case box, looked up by their ids, then
     * confirms with the positive button.
     */
    private void search(String what, boolean matchCase) {
        selectMenu("Search in scripts");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edSearch)).setText(what);
        ((CheckBox) dialog.findViewById(R.id.cbMatchCase)).setChecked(matchCase);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aboutShowsTheVersion() {
        start();
        selectMenu("About");
        AboutScreen about = launch(AboutScreen.class, shadowOf(activity).getNextStartedActivity());
        TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        // The About screen's first content child must be a TextView holding the app name and its
        // version on two lines.
        assertEquals("V8 JavaScript\nVersion 1.0", text.getText().toString());
    }

    @Test
    public void preferencesHoldEveryKeyAndAFontSizeAppliesAtOnce() {
        start();
        selectMenu("Preferences");
        V8PreferencesActivity preferences = launch(V8PreferencesActivity.class, shadowOf(activity).getNextStartedActivity());
        // findPreference gives null for a key that is not on the screen, so the failure message
        // names the missing key.
        for (String key : new String[] {"editor_size", "result_size", "syntax_highlight", "highlight_current_line",
                "show_cursor", "broker", "port", "clientId", "cleanSession", "user", "password", "useSSL",
                "certificateFile", "showMqttLog"}) {
            assertNotNull(key, preferences.findPreference(key));
        }
        ((EditTextPreference) preferences.findPreference("editor_size")).setText("20");
        ((EditTextPreference) preferences.findPreference("result_size")).setText("16");
        // Sizes are entered in sp, so the expected pixel size is the value times scaledDensity (20
        // at a scaledDensity of 2 would be 40 px); the open editor and result view must change
        // without a restart.
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(20 * density, activity.etJavaScript.getTextSize(), 0.01);
        assertEquals(16 * density, activity.etResult.getTextSize(), 0.01);
    }
}
