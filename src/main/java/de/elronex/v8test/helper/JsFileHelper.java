/*
 * Records a loaded script's name and the line in a combined script where it begins, and turns a
 * line of the combined script into a line of that file. calcRelativeLine also stores its result,
 * which toString and getRelativeLineNumber then report until the next call.
 */
package de.elronex.v8test.helper;

/**
 * Data structure for loaded javascript files
 */
public class JsFileHelper {

    private final int firstLine;
    private final int lastLine;
    private final String name;
    private int relativeLineNumber;

    public JsFileHelper(String name, int firstLine, int lastLine) {
        this.name = name;
        this.firstLine = firstLine;
        this.lastLine = lastLine;
        this.relativeLineNumber = 0;
    }

    public String getName() {
        return name;
    }

    public int calcRelativeLine(final int line) {
        this.relativeLineNumber = line - this.firstLine + 1;
        return this.relativeLineNumber;
    }

    @Override
    public String toString() {
        return String.format("JsFile [name=%s, firstLine=%s, lastLine=%s line=%s]", name, firstLine, lastLine, relativeLineNumber);
    }

    public int getRelativeLineNumber() {
        return relativeLineNumber;
    }

}
