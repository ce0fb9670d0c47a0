/*
 * Checks what the activity does when it starts and restarts, with files and preferences prepared
 * before start() so the first launch sees them. Dialogs are compared by identity across restart():
 * if ShadowAlertDialog.getLatestAlertDialog returns the same object as before, the new launch
 * showed no dialog of its own. The permission test delivers the permission result by hand after
 * granting it on the application's shadow.
 */
package de.elronex.v8test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import de.elronex.v8test.helper.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: editor, bundled examples, what's new, rating prompt, last file, legacy scripts. */
public class StartTest extends AppTest {
    @Test
    public void firstStartShowsTheEditorWritesExamplesAndReopensTheLastFile() throws Exception {
        // The file and the lastJsFile preference exist before the first start, so the editor
        // should open with that file's text.
        writeScript("last.js", "print('last');\n");
        setPreference("lastJsFile", "last.js");
        start();
        assertTrue(activity.etJavaScript.isShown() && activity.etResult.isShown());
        assertEquals("print('last');\n", activity.etJavaScript.getText().toString());
        // The bundled examples, a .wasm file among them, must be written to the scripts folder
        // during start.
        for (String example : new String[] {"v8dice.js", "random.js", "lib_fx.js", "v8wasmsquarer.wasm"}) {
            assertTrue(example, script(example).isFile());
        }
        AlertDialog whatsNew = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Whats New", shadowOf(whatsNew).getTitle().toString());
        restart();
        // What's New shows on the first launch only; the restart adds no dialog, so the latest
        // dialog is still the same object.
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingPromptAfterEnoughLaunchesAndDaysAndNeverAgainAfterNoThanks() {
        // Five launches and a first launch 4 × 24 × 3600 × 1000 = 345,600,000 ms before now are
        // written into the apprater preferences before the activity exists.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        start();
        restart();
        // After a start and a restart the latest dialog is still What's New, so no rating prompt
        // has been shown yet; it appears on the following launch.
        AlertDialog whatsNew = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Whats New", shadowOf(whatsNew).getTitle().toString());
        restart();
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate V8 JavaScript", shadowOf(rate).getTitle().toString());
        // After the negative answer, another launch shows no dialog, so the latest one is still
        // the rating prompt.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        restart();
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void legacyScriptsAreCopiedOnceAfterThePermission() throws Exception {
        // A .js, a .wasm and a .txt file go into the legacy folder; only the first two are
        // expected to be copied.
        File legacy = new File(Util.getLegacyScriptStoragePath());
        legacy.mkdirs();
        Files.write(new File(legacy, "old.js").toPath(), "// old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(legacy, "old.wasm").toPath(), new byte[] {0, 'a', 's', 'm'});
        Files.write(new File(legacy, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        start();
        // Before the permission is granted nothing is copied; the start only requests
        // READ_EXTERNAL_STORAGE.
        assertFalse(script("old.js").exists());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting the permission on the application's shadow and then calling
        // onRequestPermissionsResult directly takes the place of the user accepting the system
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(script("old.js").isFile() && script("old.wasm").isFile());
        assertFalse(script("notes.txt").exists());
        // Changing the legacy file and restarting checks that the copy happens only once: the copy
        // in the scripts folder keeps '// old'.
        Files.write(new File(legacy, "old.js").toPath(), "// changed".getBytes(StandardCharsets.UTF_8));
        restart();
        assertEquals("// old", new String(Files.readAllBytes(script("old.js").toPath()), StandardCharsets.UTF_8));
    }
}
