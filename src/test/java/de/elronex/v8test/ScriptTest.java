/*
 * Runs scripts from the editor and checks how each script-side function reaches Android or the
 * network: printing, required files, stopping, JSON formatting, input dialogs, HTTP, MQTT in plain
 * and TLS form, an fcmPublish error, toast and openUrl. Most tests compare the text returned by
 * run(). Tests that must act while a script is still going press btnRun themselves, then answer
 * dialogs or press Run again, and wait with idleUntil or awaitEnd. Preferences for the broker are
 * set before start(), or are followed by restart(), so the activity picks them up.
 */
package de.elronex.v8test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Scripts run through the Run button on the engine behind libv8android. */
public class ScriptTest extends AppTest {
    @Test
    public void printsOutputAndCompletionValue() throws Exception {
        start();
        // Each printed line ends in a newline and the completion value follows it: 'hi\n' and then
        // 6*7 = 42.
        assertEquals("hi\n42", run("print('hi'); 6*7"));
    }

    @Test
    public void includesRequiredFilesAndMapsAnErrorToItsFile() throws Exception {
        start();
        writeScript("a.js", "var a = 1;\n");
        writeScript("b.js", "var b = 2;\nnull.x;\n");
        assertTrue(result(), run("//!require(a.js, b.js)\nprint(a + b);").startsWith("Error in file: b.js : 2\n"));
        writeScript("b.js", "var b = 2;\n");
        // With the failing line removed, print shows 1 + 2 = 3, and the completion value of the
        // print call is undefined.
        assertEquals("3\nundefined", run("//!require(a.js, b.js)\nprint(a + b);"));
        // Two files requiring each other must not keep the run from finishing, and both variables
        // must still be defined.
        writeScript("a.js", "//!require(b.js)\nvar a = 1;\n");
        writeScript("b.js", "//!require(a.js)\nvar b = 2;\n");
        assertEquals("3\nundefined", run("//!require(a.js)\nprint(a + b);"));
    }

    @Test
    public void stopEndsAnEndlessLoopAndRunWorksAgain() throws Exception {
        start();
        activity.etJavaScript.setText("print('started'); while (true) {}");
        // Pressing btnRun directly instead of calling run() lets the test act while the endless
        // loop is still going.
        activity.btnRun.performClick();
        idleUntil(() -> result().contains("started"));
        // Pressing Run during a running script acts as stop; the wait ends once the result has
        // changed from just 'started\n'.
        clickRun();
        idleUntil(() -> !result().equals("started\n"));
        // A normal run after the stop must succeed, showing the stop left scripts runnable.
        assertEquals("ok", run("'ok'"));
    }

    @Test
    public void prettyPrintsAJsonResultWithAName() throws Exception {
        start();
        // A JSON string as the completion value is shown re-indented, two spaces per level and one
        // member per line.
        assertEquals("{\n  \"name\": \"x\",\n  \"v\": 1\n}", run("JSON.stringify({name: 'x', v: 1})"));
    }

    @Test
    public void inputFormAnswersOkAndCancel() throws Exception {
        start();
        activity.etJavaScript.setText("print(inputForm('Title', 'text')); print(inputForm('Title', 'text'));");
        activity.btnRun.performClick();
        // The first dialog may not exist yet, so this starts as whatever dialog was latest, and
        // each loop pass waits for a newer one before answering it.
        Dialog answered = ShadowAlertDialog.getLatestAlertDialog();
        // OK answers the first inputForm with the field's text and Cancel answers the second with
        // null, which print shows as 'null'.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Dialog previous = answered;
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
            answered = ShadowAlertDialog.getLatestAlertDialog();
            clickDialogButton(button);
        }
        // The two printed answers come first, followed by undefined, the completion value of the
        // second print.
        assertEquals("text\nnull\nundefined", awaitEnd());
    }

    @Test
    public void httpRequestReturnsStatusAndContent() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the method and body with status 201 lets one printed line prove that the
            // status, the method and the raw data all made the round trip.
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            // The second request has an unusable url and yields statuscode -111 as JSON rather
            // than failing, and this value is the run's completion value.
            assertEquals("201 POST abc\n-111", run("var r = JSON.parse(httpRequest(JSON.stringify({url: '" + url
                    + "', method: 'POST', rawData: 'abc'})));\nprint(r.statuscode + ' ' + r.content);\n"
                    + "JSON.parse(httpRequest('{\"url\": \"no url\"}')).statuscode"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void mqttMessageReachesTheScript() throws Exception {
        Broker.start();
        setPreference("broker", "localhost");
        setPreference("port", String.valueOf(Broker.port));
        start();
        // The script subscribes and then publishes on the same topic, so its own message has to
        // come back through the global onMqttMessage.
        run("function onMqttMessage(topic, message) { print('got ' + topic + ' ' + message); }\n"
                + "mqttSubscribe(0, 'v8test/plain'); mqttPublish(0, true, 'v8test/plain', 'hello');");
        idleUntil(() -> result().contains("got v8test/plain hello"));
        run("mqttDisconnect('')");
        // Waiting for the disconnect notice keeps the test from ending while the connection is
        // still up.
        idleUntil(() -> result().contains("mqtt is disconnected"));
    }

    @Test
    public void mqttsTrustsTheCaFileAndReportsAMissingOne() throws Exception {
        Broker.start();
        setPreference("broker", "localhost");
        setPreference("port", String.valueOf(Broker.tlsPort));
        setPreference("useSSL", true);
        // A certificate file that does not exist must be reported in red, naming its full path
        // inside the scripts folder.
        setPreference("certificateFile", "missing.crt");
        start();
        run("mqttSubscribe(0, 'v8test/secure')");
        idleUntil(() -> redResult().contains("CA file not found: " + script("missing.crt")));
        // After the CA file is copied into the scripts folder and the preference points to it, a
        // restart makes the next attempt use it; the message must then round-trip over TLS.
        Files.copy(Broker.caFile.toPath(), script("ca.crt").toPath());
        setPreference("certificateFile", "ca.crt");
        restart();
        run("function onMqttMessage(topic, message) { print('got ' + message); }\n"
                + "mqttSubscribe(0, 'v8test/secure'); mqttPublish(0, true, 'v8test/secure', 'secret');");
        idleUntil(() -> result().contains("got secret"));
        run("mqttDisconnect('')");
    }

    @Test
    public void fcmPublishOfTextThatIsNoJsonObjectShowsAnErrorInRed() throws Exception {
        start();
        // 'no json' is not a JSON object, so the error shown in red mentions JSONObject.
        run("fcmPublish('key', 'no json')");
        idleUntil(() -> redResult().contains("JSONObject"));
    }

    @Test
    public void toastAndOpenUrlReachAndroid() throws Exception {
        start();
        // A made-up default activity is registered for exactly this VIEW intent, so the package
        // manager under Robolectric can resolve it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        browser.isDefault = true;
        Uri uri = Uri.parse("https://example.org/page");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), browser);
        run("toast('hello'); openUrl('" + uri + "')");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The intent is only recorded, not launched; its data must be the same URI that was passed
        // to openUrl.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(uri, started.getData());
    }
}
