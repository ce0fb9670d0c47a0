/*
 * Stand-in for the Android launcher: starts V8Activity under Robolectric as the launcher would,
 * prints the window title and the result view, and writes a screenshot to target/v8activity.png.
 * With -Dscript=..., types that script into the editor and runs it first.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.elronex.v8test.V8Activity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        V8Activity activity = Robolectric.buildActivity(V8Activity.class).setup().get();
        String script = System.getProperty("script");
        if (script != null) {
            activity.etJavaScript.setText(script);
            activity.btnRun.performClick();
            Field running = V8Activity.class.getDeclaredField("isScripRunning");
            running.setAccessible(true);
            while (running.getBoolean(activity)) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Result: " + activity.etResult.getText());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/v8activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
