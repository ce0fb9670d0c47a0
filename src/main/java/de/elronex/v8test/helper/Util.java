/*
 * Static helpers for an Android app: a permission check that asks for a missing permission, script
 * folder paths in app-specific and legacy shared storage, and loading raw resources as bytes or
 * text. The text loaders read through getResource, and the two-argument overload decodes as UTF-8
 * and turns read errors into an empty string.
 */
package de.elronex.v8test.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Util {

    /**
     * Both patterns must match the whole name, so with String.matches "a.js" fits but "a.json"
     * does not.
     */
    public static String SCRIPT_EXTENSION_REGEXP = ".*\\.js";
    public static String WASM_EXTENSION_REGEXP = ".*\\.wasm";
    public static final int STORAGE_PERMISSION_CODE = 1;

    /**
     * True only if already granted; when denied it starts an asynchronous request, whose answer
     * arrives later with requestPermCode in the activity's result callback, so false means "asked,
     * outcome unknown".
     */
    public static boolean checkPermission(Activity a, String permissionName, int requestPermCode) {
        // Get the permission status
        int perm = ContextCompat.checkSelfPermission(a, permissionName);

        // If permission is not granted
        if (perm == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(a, new String[]{permissionName}, requestPermCode);
            return false;
        }

        // Permission Already Granted, return true
        else {
            Log.d("checkPerm: ", "Permission already granted");
            return true;
        }
    }


    public static String getScriptStoragePath(Context c) {
        String path = c.getExternalFilesDir(null).getAbsolutePath();
        // The trailing separator lets callers append a file name directly.
        return path + File.separator;
    }

    public static String getLegacyScriptStoragePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/jstest/";
    }

    public static boolean checkLegacyScriptDirExists() {
        boolean exists = false;
        try {
            exists = new File(Util.getLegacyScriptStoragePath()).exists();
        } catch(Exception e){
            // Any failure while building or checking the path is logged and reported as not
            // existing.
            Log.d("checkLegacyDir", e.getMessage());
        }
        Log.d("checkLegacyDir:", String.valueOf(exists));
        return exists;
    }

    static boolean isEmptyString(String s){
        return s == null || s.isEmpty();
    }

    static byte[] getResource(int resource, Context c) throws IOException {
        Resources resources = c.getResources();
        final InputStream inputStream = resources.openRawResource(resource);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bufSize=4096;
        byte[] buffer = new byte[bufSize];
        try {
            // Reads up to 4096 bytes per pass until -1; a 10000-byte resource takes passes of
            // 4096, 4096 and 1808.
            for (; ; ) {
                int readBytes = inputStream.read(buffer, 0, bufSize);
                if (readBytes == -1)
                    break;
                byteArrayOutputStream.write(buffer, 0, readBytes);
            }

            return byteArrayOutputStream.toByteArray();
        } finally {
            // Closes the stream even when a read throws; the IOException still propagates.
            inputStream.close();
        }
    }

    public static String getStringResource(final int resource, Context c, Charset charset) throws IOException {
        byte[] content = getResource(resource, c);
        return new String(content, charset);
    }

    public static String getStringResource(final int resource, Context c) {
        try {
            return getStringResource(resource, c, Charset.forName("UTF-8"));
        } catch (IOException e) {
            // A failed read gives "", the same as an empty resource.
            return "";
        }
    }
}
