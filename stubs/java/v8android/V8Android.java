/*
 * Stand-in for the native library libv8android (the V8 engine and its JNI glue): the C file
 * stubs/v8android.c hands V8Activity's native methods on to this class, which runs the scripts on
 * GraalJS with WebAssembly and calls V8Activity's members back by name, as the JNI glue does.
 */
package v8android;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public final class V8Android {
    private static final Engine ENGINE = Engine.newBuilder()
            .option("engine.WarnInterpreterOnly", "false").build();
    /** Held while a thread is inside the engine, so never two threads are at once. */
    private static final Object ENGINE_LOCK = new Object();
    private static final LinkedBlockingQueue<Optional<String>> inputFormReturn = new LinkedBlockingQueue<>();
    private static final String PRELUDE =
            "(function(g) { var read = g.readFile; g.readFile = function(name) {"
            + " var s = read(name); var a = new Uint8Array(s.length);"
            + " for (var i = 0; i < s.length; i++) a[i] = s.charCodeAt(i); return a.buffer; }; })(this);";

    private static volatile Context context;
    private static volatile boolean running;
    private static String storagePath = "";

    private V8Android() {
    }

    public static void setStoagePath(Object activity, String path, String temp) {
        storagePath = path;
    }

    public static String getVersion() {
        return "GraalJS " + ENGINE.getVersion();
    }

    public static String runScript(Object activity, String script, String scriptName) {
        synchronized (ENGINE_LOCK) {
            if (context != null) {
                context.close(true);
            }
            context = Context.newBuilder("js", "wasm").engine(ENGINE)
                    .allowPolyglotAccess(PolyglotAccess.ALL)
                    .option("js.webassembly", "true").build();
            running = true;
            try {
                bindGlobals(activity, context.getBindings("js"), context.eval("js", "undefined"));
                context.eval("js", PRELUDE);
                Value result = context.eval(Source.newBuilder("js", script, scriptName).buildLiteral());
                return result.isString() ? result.asString() : context.eval("js", "String").execute(result).asString();
            } catch (PolyglotException e) {
                int line = !e.isCancelled() && e.getSourceLocation() != null ? e.getSourceLocation().getStartLine() : 0;
                return "undefined:" + line + ": " + e.getMessage();
            } finally {
                running = false;
            }
        }
    }

    /** Cancels a running script; its runScript then returns the cancellation as an error. */
    public static void stopIfRunning() {
        Context current = context;
        if (running && current != null) {
            inputFormReturn.offer(Optional.empty());
            current.close(true);
        }
    }

    /** Calls the last script's global onMqttMessage(topic, message), if it defined one. */
    public static void onMqttMessage(String topic, String message) {
        synchronized (ENGINE_LOCK) {
            try {
                Value handler = context == null ? null : context.getBindings("js").getMember("onMqttMessage");
                if (handler != null && handler.canExecute()) {
                    handler.execute(topic, message);
                }
            } catch (IllegalStateException | PolyglotException e) {
                // closed context or an error in the handler: the message is dropped
            }
        }
    }

    public static void setInputFormReturn(String text) {
        inputFormReturn.offer(Optional.ofNullable(text));
    }

    private static void bindGlobals(Object activity, Value globals, Value undefined) {
        String[][] functions = {{"print", "doResultOutput"}, {"log", "log"}, {"error", "error"},
                {"info", "info"}, {"toast", "toastCallback"}, {"httpRequest", "httpRequestCallback"},
                {"mqttConnect", "mqttConnectCallback"}, {"mqttSubscribe", "mqttSubscribeCallback"},
                {"mqttPublish", "mqttPublishCallback"}, {"mqttDisconnect", "mqttDisconnectCallback"},
                {"fcmPublish", "fcmCallback"}, {"openUrl", "intentCallback"}};
        for (String[] function : functions) {
            final String member = function[1];
            globals.putMember(function[0], (ProxyExecutable) args -> {
                Object result = call(activity, member, args);
                return result == null ? undefined : result;
            });
        }
        globals.putMember("inputForm", (ProxyExecutable) args -> {
            // Answers left over from an earlier dialog or a stop are dropped.
            inputFormReturn.clear();
            call(activity, "onCreateDialog", args);
            try {
                return inputFormReturn.take().orElse(null);
            } catch (InterruptedException e) {
                return null;
            }
        });
        globals.putMember("readFile", (ProxyExecutable) args -> {
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(storagePath, args[0].asString()));
                return new String(bytes, StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                throw new IllegalArgumentException("readFile: " + e.getMessage());
            }
        });
    }

    /** Calls the activity's member of that name, converting the script's arguments to its types. */
    private static Object call(Object activity, String name, Value[] args) {
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Value arg = i < args.length ? args[i] : null;
                    boolean absent = arg == null || arg.isNull();
                    if (types[i] == int.class) {
                        values[i] = absent ? 0 : (int) arg.asDouble();
                    } else if (types[i] == boolean.class) {
                        values[i] = !absent && arg.asBoolean();
                    } else {
                        values[i] = absent ? null : arg.isString() ? arg.asString() : arg.toString();
                    }
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(activity, values);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no member " + name);
    }
}
