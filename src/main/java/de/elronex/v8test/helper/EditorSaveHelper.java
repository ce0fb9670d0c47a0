/*
 * Keeps the editor's file name, text and changed flag in the app's default shared preferences so
 * they survive restarts. The changed flag lives in memory through setEditorChanged and is written
 * only by saveEditorState. restoreEditorState reads all three values back, falling back to ".js",
 * empty text and false when nothing was saved.
 */
package de.elronex.v8test.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EditorSaveHelper {
    final Context context;
    final SharedPreferences prefs;
    private final static String WRK_FILE_NAME = "wrkFileName";
    private final static String WRK_EDITOR_CONTENT = "wrkEditorContent";
    private final static String WRK_FILE_CHANGED = "wrkFileChanged";
    boolean editorChanged;

    public EditorSaveHelper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveEditorState(String fileName, String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(WRK_FILE_NAME, fileName);
        editor.putString(WRK_EDITOR_CONTENT, code);
        editor.putBoolean(WRK_FILE_CHANGED, editorChanged);
        // commit writes synchronously, so the values are stored by the time this returns.
        editor.commit();
    }

    public EditorState restoreEditorState() {
        String fileName = prefs.getString(WRK_FILE_NAME, ".js");
        String content = prefs.getString(WRK_EDITOR_CONTENT, "");
        // The restored flag goes only into the returned state; the in-memory editorChanged field
        // is not updated from it.
        boolean editorChanged = prefs.getBoolean(WRK_FILE_CHANGED, false);
        return new EditorState(fileName, content, editorChanged);
    }

    public void setEditorChanged(boolean changed) {
        editorChanged = changed;
    }

    public boolean isEditorChanged() {
        return editorChanged;
    }
}
