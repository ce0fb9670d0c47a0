/*
 * Base class for Robolectric tests that drive V8Activity through its real views. start builds and
 * sets up the activity, and launch sets up further activities and remembers them. stopActivity
 * tears the launched ones down after each test, newest first, then presses back and destroys
 * V8Activity. Script runs go through clickRun and awaitEnd, which idle the main looper until the
 * activity's private running flag clears and then read the result view. The preference and
 * script-file helpers write to the same storage the app reads.
 */
package de.elronex.v8test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import de.elronex.v8test.helper.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts V8Activity as the launcher does and runs scripts through its Run button. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by start and restart. It stays null if a test never calls start, which stopActivity
     * checks.
     */
    protected ActivityController<V8Activity> controller;
    protected V8Activity activity;

    /**
     * Entries are inserted at the front, so teardown destroys the latest launched activity before
     * earlier ones.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    /** Starts another of the app's activities with the intent V8Activity started it with. */
    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible.
        ActivityController<T> launchedController = Robolectric.buildActivity(activityClass, intent).setup();
        launched.add(0, launchedController);
        return launchedController.get();
    }

    protected V8Activity start() {
        controller = Robolectric.buildActivity(V8Activity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Leaves the app and starts it anew. */
    protected V8Activity restart() {
        // The old instance is fully destroyed before start builds a new one, as when the user
        // leaves the app and comes back.
        controller.pause().stop().destroy();
        return start();
    }

    @After
    public void stopActivity() {
        for (ActivityController<?> launchedController : launched) {
            launchedController.pause().stop().destroy();
        }
        if (controller != null) {
            // the back key stops a script that a failed test left running
            activity.onBackPressed();
            controller.pause().stop().destroy();
        }
    }

    protected static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Any value that is not a Boolean is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    protected static File script(String name) {
        // Points into the same folder the app lists and saves scripts in.
        return new File(Util.getScriptStoragePath(RuntimeEnvironment.getApplication()), name);
    }

    protected static void writeScript(String name, String text) throws Exception {
        // Writes UTF-8 bytes and replaces any existing file of that name.
        Files.write(script(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Clicks Run and waits until the script has ended; returns the result view's text. */
    protected String run(String script) throws Exception {
        activity.etJavaScript.setText(script);
        return clickRun();
    }

    protected String clickRun() throws Exception {
        activity.btnRun.performClick();
        return awaitEnd();
    }

    protected void assertRunPrints(String part) throws Exception {
        String result = clickRun();
        assertTrue(result, result.contains(part));
    }

    protected String awaitEnd() throws Exception {
        // Reflection reads the private field by its exact name "isScripRunning". Renaming that
        // field in V8Activity breaks every run helper.
        Field running = V8Activity.class.getDeclaredField("isScripRunning");
        running.setAccessible(true);
        // Work posted to the main thread only reaches the activity when the looper runs, so the
        // looper is idled between checks.
        idleUntil(() -> {
            try {
                return !running.getBoolean(activity);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return result();
    }

    protected void selectMenu(String title) {
        // A fresh RoboMenu is filled by the activity itself, so the search sees the same items the
        // options menu would show.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(find(menu, title));
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Submenus are searched depth first, and a match inside a submenu wins over the parent
            // item's own title.
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (found != null || title.equals(String.valueOf(item.getTitle()))) {
                return found != null ? found : item;
            }
        }
        return null;
    }

    /** Clicks a button of the latest dialog and lets the click reach its listener. */
    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // The button's click is delivered through the dialog's handler, so idling makes it reach
        // the listener before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result view's text shown in red, as errors are. */
    protected String redResult() {
        Spanned text = activity.etResult.getText();
        StringBuilder red = new StringBuilder();
        // Only spans whose color is exactly Color.RED count, and their texts are joined without
        // separators.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.RED) {
                red.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
            }
        }
        return red.toString();
    }

    protected String result() {
        return activity.etResult.getText().toString();
    }

    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 60 seconds. The deadline is checked only after the condition, so a
        // condition met late still passes.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Short sleeps give work off the main thread time to progress between looper idles.
            Thread.sleep(20);
        }
    }
}
