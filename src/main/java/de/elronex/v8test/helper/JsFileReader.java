package de.elronex.v8test.helper;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsFileReader {
    /**
     * Returns this file's own text. Required files, then this file, are appended to builder and
     * registered in lineFinder in that same order. Returns null on read errors. A file already read
     * since lineFinder was cleared gives "" and is not added again, so files may require each other.
     */
    public static String readFile(Context context, String fileName, StringBuilder builder, LineFinder lineFinder) {
        if (!lineFinder.markRead(fileName)) {
            return "";
        }
        String path = Util.getScriptStoragePath(context);
        File file = new File(path, fileName);
        StringBuilder sb = new StringBuilder();
        String line;
        int lineCounter = 0;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            boolean firstLine = true;
            while ((line = bufferedReader.readLine()) != null) {
                lineCounter++;
                //first line is checked for !require() directive
                if (firstLine) {
                    // Required files are read depth-first before the directive line is appended,
                    // so they come first in builder.
                    for (String requiredFile : parseFirstLine(line)) {
                        if (readFile(context, requiredFile, builder, lineFinder) == null) {
                            Toast.makeText(context, "File not found: " + requiredFile, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                firstLine = false;
                builder.append(line + "\n");
                sb.append(line + "\n");
            }
            // Registered after the nested reads, so required files get lower start lines, matching
            // their place in builder.
            lineFinder.add(fileName, lineCounter);

        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    public static List<String> parseFirstLine(String line) {
        List<String> resultList = new ArrayList<>();
        // "!require" must not start at index 0. For example, "//!require(a.js, b.js)" yields a.js
        // and b.js.
        if (line.indexOf("!require") > 0) {
            int requireStart = line.indexOf("(") + 1;
            int requireEnd = line.indexOf(")");
            String requiredFiles = line.substring(requireStart, requireEnd);
            String[] filesArray = requiredFiles.split(",");
            for (int i = 0; i < filesArray.length; i++) {
                resultList.add(filesArray[i].trim());
            }
        }
        return resultList;
    }
}
