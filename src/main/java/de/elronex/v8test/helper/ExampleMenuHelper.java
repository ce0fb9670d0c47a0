/*
 * Copies bundled raw example scripts into the script storage directory and lists the visible ones
 * in a submenu. Entries are grouped by a preference name. expandSamples writes every file of one
 * group and then sets that group's flag. addExampleSubmenu adds each visible entry under
 * EXAMPLE_GROUP_ID with its raw resource id as the menu item id.
 */
package de.elronex.v8test.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SubMenu;

import de.elronex.v8test.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ExampleMenuHelper {
    public final static int EXAMPLE_GROUP_ID = 1000;
    public static String EXPANDEDSAMPLES = "expandedSamples";
    public static String HTTPEXPANDEDSAMPLES1 = "httpExpandedSamples1";
    public static String MQTTEXPANDEDSAMPLES2 = "mqttexpandedSamples2";
    public static String FXEXPANDEDSAMPLES3 = "fxexpandedSamples3";
    public static String V8WASM1 = "v8wasm1";

    /**
     * Table order sets both menu order and copy order. A resource may belong to several groups
     * (leftpad is listed twice), and it is then copied again whenever any of those groups expands.
     */
    private Vector<ExampleEntry> exampleEntries = new Vector<ExampleEntry>() {{
        add(new ExampleEntry(HTTPEXPANDEDSAMPLES1, R.raw.v8http_httpbin_get, "HTTP GET request"));
        add(new ExampleEntry(HTTPEXPANDEDSAMPLES1, R.raw.v8http_httpbin_post, "HTTP POST request"));
        add(new ExampleEntry(HTTPEXPANDEDSAMPLES1, R.raw.v8http_httpbin_headers, "HTTP header"));
        add(new ExampleEntry(HTTPEXPANDEDSAMPLES1, R.raw.v8http_httpbin_basicauth, "HTTP basic auth"));
        add(new ExampleEntry(HTTPEXPANDEDSAMPLES1, R.raw.v8http_httpbin_bearerauth, "HTTP bearer auth"));
        add(new ExampleEntry(MQTTEXPANDEDSAMPLES2, R.raw.v8mqtt, "MQTT sub/pub"));
        add(new ExampleEntry(MQTTEXPANDEDSAMPLES2, R.raw.v8mqtts, "MQTTS sub/pub"));
        add(new ExampleEntry(V8WASM1, R.raw.v8wasm1, "WASM inplace"));
        add(new ExampleEntry(V8WASM1, R.raw.v8wasm2, "WASM file"));
        add(new ExampleEntry(V8WASM1, R.raw.v8wasmsquarer));
        add(new ExampleEntry(EXPANDEDSAMPLES, R.raw.v8dice, "Script require"));
        add(new ExampleEntry(EXPANDEDSAMPLES, R.raw.random));
        add(new ExampleEntry(EXPANDEDSAMPLES, R.raw.leftpad));
        add(new ExampleEntry(FXEXPANDEDSAMPLES3, R.raw.v8fxtest1, "Plot graph"));
        add(new ExampleEntry(FXEXPANDEDSAMPLES3, R.raw.lib_fx));
        add(new ExampleEntry(FXEXPANDEDSAMPLES3, R.raw.lib_parser));
        add(new ExampleEntry(FXEXPANDEDSAMPLES3, R.raw.leftpad));
    }};

    public void addExampleSubmenu(SubMenu submenu) {
        // order counts only visible entries, so menu positions have no gaps for hidden ones: HTTP
        // GET gets 0, POST 1 and header 2.
        int order = 0;
        for (ExampleEntry entry : exampleEntries) {
            if (entry.isVisible()) {
                submenu.add(EXAMPLE_GROUP_ID, entry.getResourceId(), order++, entry.getTitle());
            }
        }
    }

    private String getScriptName(Context context, int resourceId) {
        //convert resource name to file name and add ".wasm" or ".js" ending
        String resourceName = context.getResources().getResourceName(resourceId).replaceFirst("de.elronex.v8test:raw/", "");
        // Only the squarer module gets ".wasm". The resource name "de.elronex.v8test:raw/v8dice"
        // loses its prefix and becomes "v8dice.js".
        return "v8wasmsquarer".equals(resourceName) ? resourceName + ".wasm" : resourceName + ".js";
    }

    private void expandExample(Context context, int resourceId) throws IOException {
        String fileName = Util.getScriptStoragePath(context) + getScriptName(context, resourceId);
        // An existing file with the same name is overwritten. It is opened first, so a failure
        // leaves no raw resource open.
        FileOutputStream fo = new FileOutputStream(fileName);
        InputStream javaScriptStream = context.getResources().openRawResource(resourceId);
        byte[] buffer = new byte[1024];
        int length;
        try {
            // Copies chunks of up to 1024 bytes and writes only the bytes actually read. The loop
            // stops when read returns -1 at the end of the stream.
            while ((length = javaScriptStream.read(buffer)) > 0) {
                fo.write(buffer, 0, length);
            }
        } finally {
            // Both streams are closed even if copying fails, and the exception then reaches
            // expandSamples.
            javaScriptStream.close();
            fo.close();
        }
    }

    public void expandSamples(Context context, String prefName) {
        // Skips the group once its preference flag is true. The flag is set once the group has
        // been expanded, so later starts keep the user's edited copies.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefName, false)) {
            try {
                for (ExampleEntry entry : exampleEntries) {
                    if (prefName.equals(entry.getPrefName())) {
                        expandExample(context, entry.getResourceId());
                    }
                }
                // The flag is set only after every file of the group was written. If any copy
                // throws, the flag stays false and the whole group is copied again on the next
                // call.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefName, true).commit();
            } catch (Exception e) {
                // Failures are logged and not rethrown, so callers get no sign that copying
                // stopped.
                Log.d("expandSamples2", e.getMessage());
            }
        }
    }

}
