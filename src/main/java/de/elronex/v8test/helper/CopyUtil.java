/*
 * Copies script and WebAssembly files from one folder into another and reports each copy or
 * failure through the ILogMessageCallback. When the loop is done, it marks the copy as finished in
 * the default preferences.
 */
package de.elronex.v8test.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyUtil {
    /**
     * Copies the .js and .wasm files of from into to, overwriting files of the same name, and
     * then sets "script_copy_done" in the default preferences, even if some copy failed.
     */
    public static void copyDirectory(Context context, ILogMessageCallback callback, File from, File to) {
        to.mkdirs();
        File[] files = from.listFiles();
        if (files == null) {
            callback.error("Cannot read " + from);
            // A missing or unreadable source folder is treated as empty. The loop then does
            // nothing, but the done flag is still set.
            files = new File[0];
        }
        for (File file : files) {
            String name = file.getName();
            // Only names that match one of the two patterns are copied; every other entry is
            // ignored.
            if (name.matches(Util.SCRIPT_EXTENSION_REGEXP) || name.matches(Util.WASM_EXTENSION_REGEXP)) {
                // try-with-resources closes both streams even when a copy fails midway.
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(new File(to, name))) {
                    byte[] buffer = new byte[4096];
                    int length;
                    // Loops until read returns -1 at the end of the stream, writing only the bytes
                    // actually read.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    callback.log("copied " + name);
                } catch (IOException e) {
                    callback.error("copy of " + name + " failed: " + e.getMessage());
                }
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("script_copy_done", true).commit();
    }
}
