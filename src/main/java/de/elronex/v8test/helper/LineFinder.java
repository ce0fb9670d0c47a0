package de.elronex.v8test.helper;

import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Data structure for loaded javascript files
 */
public class LineFinder {
    /**
     * Keys are each file's first line in the concatenated script, so floorKey finds the file
     * holding a given line.
     */
    private final NavigableMap<Integer, JsFileHelper> map = new TreeMap<>();
    private int currentLineCounter = 1;
    /** Names of the files read since the last clear. */
    private final Set<String> readFiles = new HashSet<>();

    public void clear() {
        map.clear();
        readFiles.clear();
        currentLineCounter = 1;
    }

    public boolean active() {
        return map.size() > 0;
    }

    public void add(final String fileName, final int lineCounter) {
        JsFileHelper jsFile = new JsFileHelper(fileName, currentLineCounter, lineCounter);
        map.put(currentLineCounter, jsFile);
        currentLineCounter += lineCounter;
    }

    /** Records fileName as read and returns false if it already was. */
    public boolean markRead(final String fileName) {
        return readFiles.add(fileName);
    }

    public JsFileHelper search(final int line) {
        // Lines below 1 give null. Lines past the last file still map to the last file.
        if (map.floorKey(line) == null) {
            return null;
        }
        JsFileHelper t = map.get(map.floorKey(line));
        t.calcRelativeLine(line);
        return t;
    }

    /**
     * Extract the error line number from the V8 javascript error message
     */
    public static int getErrorLine(String outString) {
        int errorLine = -1;
        if (outString.startsWith("undefined:")) {
            try {
                // "undefined:12: ..." yields 12; 10 is the length of "undefined:". Parse failures
                // leave -1.
                String si = outString.substring(outString.indexOf("undefined:") + 10);
                si = si.substring(0, si.indexOf(":"));
                errorLine = Integer.parseInt(si);
            } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
            }
        }
        return errorLine;
    }

    public static int countLines(String script) {
        // split drops trailing empty strings, so trailing newlines are not counted and "" counts
        // as 1.
        return script.split("\r\n|\r|\n").length;
    }
}
