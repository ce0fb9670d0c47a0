package de.elronex.v8test.helper;

/**
 * Data structure for loaded javascript files
 */
public class JsFileHelper {

    private final int firstLine;
    /**
     * Holds the file's line count as passed by LineFinder, not its last line number.
     */
    private final int lastLine;
    private final String name;
    private int absoluteLineNumber;

    public JsFileHelper(String name, int firstLine, int lastLine) {
        this.name = name;
        this.firstLine = firstLine;
        this.lastLine = lastLine;
        this.absoluteLineNumber = 0;
    }

    public String getName() {
        return name;
    }

    public int calcRelativeLine(final int line) {
        this.absoluteLineNumber = line - this.firstLine + 1;
        return this.absoluteLineNumber;
    }

    @Override
    public String toString() {
        return String.format("JsFile [name=%s, firstLine=%s, lastLine=%s line=%s]", name, firstLine, lastLine, absoluteLineNumber);
    }

    public int getAbsoluteLineNumber() {
        return absoluteLineNumber;
    }

}
