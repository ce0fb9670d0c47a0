package de.elronex.v8test.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    /**
     * Puts text on the system clipboard as plain text.
     */
    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Closes closeable, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
