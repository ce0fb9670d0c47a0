/*
 * Checks the bundled examples end to end: the script submenu must put each example's raw resource
 * text into the editor, each example must run to its expected output, and a user's saved copy of
 * an example file must survive a later start. Every test starts the activity with start(). The
 * tests that need an empty editor go through insert(), which presses Clear before choosing the
 * submenu title.
 */
package de.elronex.v8test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.elronex.v8test.helper.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bundled examples: written to the scripts folder at start, inserted from the submenu. */
public class ExamplesTest extends AppTest {
    /**
     * Reads the raw resource with Util.getStringResource in the activity's context, giving the
     * exact text the submenu is expected to put into the editor.
     */
    private String example(int id) {
        return Util.getStringResource(id, activity);
    }

    /** Clears the editor, as the Clear button does, and inserts an example from the submenu. */
    private void insert(String title) {
        // Clearing first leaves no edited text in the editor, which is the condition under which
        // the first test sees the 'Script not saved' question; no test that uses this helper
        // clicks a dialog button afterwards.
        activity.btnClear.performClick();
        selectMenu(title);
    }

    @Test
    public void submenuInsertsAnExampleAndAsksFirstWhenUnsaved() throws Exception {
        start();
        selectMenu("Script require");
        // With a freshly started editor, the example goes in at once with no question asked; the
        // 'Script require' entry corresponds to the v8dice resource.
        assertEquals(example(R.raw.v8dice), activity.etJavaScript.getText().toString());
        // Typing into the editor makes its content unsaved, so the next submenu choice must ask
        // before replacing it.
        activity.etJavaScript.setText("edited");
        selectMenu("Plot graph");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Script not saved. Proceed anyway?", shadowOf(dialog).getMessage().toString());
        // The negative answer cancels the insert, so the typed text must still be there unchanged.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("edited", activity.etJavaScript.getText().toString());
        selectMenu("Plot graph");
        // Choosing the entry again and answering with the positive button replaces the edit with
        // the plot example.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(example(R.raw.v8fxtest1), activity.etJavaScript.getText().toString());
    }

    @Test
    public void bundledExamplesRunAfterAStart() throws Exception {
        start();
        insert("Script require");
        String dice = clickRun();
        // Expects a header, a separator and then six rows, each a right-aligned roll number and a
        // value from 1 to 6 (for example "   1 |     4"), followed by the completion value
        // undefined; (?s) lets the pattern span the newlines.
        assertTrue(dice, dice.matches("(?s)Roll \\| Value\n-----\\+------\n(   \\d \\|     [1-6]\n){6}undefined"));
        insert("WASM inplace");
        assertRunPrints("add(2, 3) = 5\n");
        insert("WASM file");
        assertRunPrints("square(12) = 144\n");
        insert("Plot graph");
        // Besides printing JSON that names itself, the plot example starts a second activity,
        // which is checked next.
        assertRunPrints("\"name\": \"fxplot\"");
        Intent plot = shadowOf(activity).getNextStartedActivity();
        assertEquals(FXPlotExampleActivity.class.getName(), plot.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is launched by hand
        // to get a live plot screen.
        FXPlotExampleActivity plotActivity = launch(FXPlotExampleActivity.class, plot);
        ViewGroup content = plotActivity.findViewById(android.R.id.content);
        // The plot page is the data last passed to the WebView's loadDataWithBaseURL, read from
        // its shadow; the WebView is taken as the first child of the content view.
        String page = shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // The sampled points begin at x = -3 and step by 0.5, so the first two pairs are (-3)² = 9
        // and (-2.5)² = 6.25.
        assertTrue(page, page.contains("f(x) = x*x") && page.contains("[[-3,9],[-2.5,6.25]"));
    }

    @Test
    public void savedEditOfAnExampleSurvivesTheNextStart() throws Exception {
        start();
        // random.js is one of the example files written at start (StartTest lists it), so
        // restarting after overwriting it checks that an existing file is left alone.
        writeScript("random.js", "// mine\n");
        restart();
        assertEquals("// mine\n", new String(java.nio.file.Files.readAllBytes(script("random.js").toPath())));
    }
}
