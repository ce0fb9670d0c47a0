/*
 * Starts one mosquitto process per test JVM, lazily and at most once, with a plain listener and a
 * TLS listener on free local ports. start makes a self-signed localhost certificate with openssl
 * and writes a config that uses it as CA, certificate and key. It then launches the broker and
 * waits until the TLS port accepts connections. Tests read the static port, tlsPort and caFile
 * fields once start has set them.
 */
package de.elronex.v8test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** A mosquitto broker on this machine for the MQTT tests; its TLS certificate is its own CA. */
final class Broker {
    static int port;
    static int tlsPort;
    static File caFile;
    private static Process process;

    private Broker() {
    }

    static synchronized void start() throws Exception {
        // Later calls return at once, and synchronized keeps two tests from starting two brokers.
        if (process != null) {
            return;
        }
        File dir = Files.createTempDirectory("broker").toFile();
        caFile = new File(dir, "ca.crt");
        File key = new File(dir, "server.key");
        exec(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.getPath(),
                "-out", caFile.getPath(), "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost", "-days", "2");
        // Each port comes from binding port 0 and closing the socket again.
        port = freePort();
        tlsPort = freePort();
        File conf = new File(dir, "mosquitto.conf");
        Files.write(conf.toPath(), ("user root\nallow_anonymous true\nlistener " + port + " localhost\n"
                + "listener " + tlsPort + " localhost\ncafile " + caFile + "\ncertfile " + caFile
                + "\nkeyfile " + key + "\n").getBytes());
        process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        // Kills the broker when the JVM exits, since no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls with 100 ms sleeps for about ten seconds, then rethrows the last connection
        // failure.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", tlsPort)) {
                return;
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void exec(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start();
        // Output goes to openssl.log in dir, and only the exit code decides failure.
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
