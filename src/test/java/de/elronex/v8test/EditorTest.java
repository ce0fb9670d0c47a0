/*
 * Robolectric tests of V8Activity's editor. Each test starts the activity through AppTest and acts
 * on its views directly. They check the delayed syntax highlighting, the double-tap layout switch,
 * saving through the name dialog, reopening and deleting through JsFileListActivity, the optional
 * cursor buttons, and that editor text and title survive stop and restart. Time-dependent steps
 * advance the paused main looper, so delays run exactly.
 */
package de.elronex.v8test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.elronex.v8test.helper.PrettifyHighlighter;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing: highlighting, double tap, save, open, clear, cursor buttons, background state. */
public class EditorTest extends AppTest {
    @Test
    public void highlightsSyntaxTwoSecondsAfterTyping() {
        start();
        activity.etJavaScript.setText("var s = 'x';");
        // A trailing * in the title marks unsaved changes.
        assertTrue(activity.getTitle().toString().endsWith("*"));
        Spanned text = activity.etJavaScript.getText();
        // At 1500 ms there are no color spans yet. The next 500 ms reaches the two-second mark, by
        // which time highlighting has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // In "var s = 'x';" the keyword var covers offsets 0 to 3, and the string literal 'x'
        // covers 8 to 11.
        ForegroundColorSpan[] spans = text.getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(PrettifyHighlighter.getColor("kwd"), spans[0].getForegroundColor());
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(PrettifyHighlighter.getColor("str"), text.getSpans(8, 11, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    private void doubleTap(long time) {
        // Two down/up pairs 100 ms apart form one double tap, with each up 10 ms after its down.
        for (long t : new long[] {time, time + 100}) {
            activity.etJavaScript.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            activity.etJavaScript.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void doubleTapTogglesAFullHeightEditor() {
        start();
        long now = SystemClock.uptimeMillis();
        // After the first double tap the result view is still visible. The second, a second later,
        // hides it and gives the editor full height, and the third shows it again.
        doubleTap(now);
        assertEquals(View.VISIBLE, activity.etResult.getVisibility());
        doubleTap(now + 1000);
        assertEquals(View.GONE, activity.etResult.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.etJavaScript.getLayoutParams().height);
        doubleTap(now + 2000);
        assertEquals(View.VISIBLE, activity.etResult.getVisibility());
    }

    @Test
    public void savesOpensAndDeletesAScript() throws Exception {
        start();
        activity.etJavaScript.setText("print('saved');");
        activity.btnSave.performClick();
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edFilename);
        // The name field starts as ".js", the same untitled name the title shows.
        assertEquals(".js", name.getText().toString());
        // A name with folders that don't exist does not save, so the title keeps the untitled name
        // and the unsaved mark.
        name.setText("no/such/mine.js");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("V8 JavaScript (.js)*", activity.getTitle().toString());
        activity.btnSave.performClick();
        name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edFilename);
        name.setText("mine.js");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The file holds exactly the editor text, with no newline added.
        assertEquals("print('saved');", new String(Files.readAllBytes(script("mine.js").toPath())));
        assertEquals("V8 JavaScript (mine.js)", activity.getTitle().toString());

        activity.btnClear.performClick();
        assertEquals("V8 JavaScript", activity.getTitle().toString());
        assertEquals("", activity.etJavaScript.getText().toString());
        JsFileListActivity list = openList();
        ViewGroup layout = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        ListView files = (ListView) layout.getChildAt(1);
        ((EditText) layout.getChildAt(0)).setText("MIN");
        // Filter results arrive asynchronously, so the row count is polled.
        idleUntil(() -> files.getAdapter().getCount() == 1);
        shadowOf(files).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list's result is handed to V8Activity by hand, because the two activities were set
        // up separately.
        shadowOf(activity).receiveResult(new Intent(activity, JsFileListActivity.class), Activity.RESULT_OK,
                shadowOf(list).getResultIntent());
        // The loaded text ends with a newline that the saved file did not have.
        assertEquals("print('saved');\n", activity.etJavaScript.getText().toString());
        assertEquals("V8 JavaScript (mine.js)", activity.getTitle().toString());

        list = openList();
        ListView recentFirst = (ListView) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        int count = recentFirst.getAdapter().getCount();
        // mine.js was just picked, so the recent list puts it first.
        assertEquals("mine.js", recentFirst.getAdapter().getItem(0));
        recentFirst.getOnItemLongClickListener().onItemLongClick(recentFirst, null, 0, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(script("mine.js").exists());
        // The adapter drops exactly one row after the deletion.
        assertEquals(count - 1, recentFirst.getAdapter().getCount());
    }

    private JsFileListActivity openList() {
        activity.btnOpen.performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        return launch(JsFileListActivity.class, open);
    }

    @Test
    public void cursorButtonsShowWithThePreferenceAndMoveTheCursor() {
        // The preference is written before start, and the buttons are expected to show right away.
        setPreference("show_cursor", true);
        start();
        assertTrue(activity.btnUp.isShown() && activity.btnDown.isShown());
        activity.etJavaScript.setText("abc");
        // On the single line "abc", down moves the cursor to offset 3 and up moves it back to 0.
        activity.btnDown.performClick();
        assertEquals(3, activity.etJavaScript.getSelectionStart());
        activity.btnUp.performClick();
        assertEquals(0, activity.etJavaScript.getSelectionStart());
    }

    @Test
    public void editorStateIsSavedInTheBackgroundAndRestoredOnReturn() {
        start();
        activity.etJavaScript.setText("var kept = 1;");
        // Stopping with no other activity started counts as going to the background, and that is
        // when the state is expected to be saved.
        controller.pause().stop();
        // Text changed after that save is expected to be replaced when the activity returns.
        activity.etJavaScript.setText("lost");
        controller.restart().resume();
        assertEquals("var kept = 1;", activity.etJavaScript.getText().toString());
        assertEquals("V8 JavaScript (.js)*", activity.getTitle().toString());

        activity.btnSave.performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edFilename)).setText("kept.js");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Two round trips after saving keep the file name in the title and show no unsaved mark.
        for (int trip = 0; trip < 2; trip++) {
            controller.pause().stop();
            controller.restart().resume();
        }
        assertEquals("V8 JavaScript (kept.js)", activity.getTitle().toString());
    }
}
