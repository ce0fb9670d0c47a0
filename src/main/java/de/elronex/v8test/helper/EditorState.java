package de.elronex.v8test.helper;

/**
 * Editor state as saved by EditorSaveHelper: file name, editor text and changed flag.
 */
public class EditorState {
    private final String fileName;
    private final String content;
    private final boolean changed;

    public EditorState(String fileName, String content, boolean changed) {
        this.fileName = fileName;
        this.content = content;
        this.changed = changed;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    public boolean isChanged() {
        return changed;
    }
}
