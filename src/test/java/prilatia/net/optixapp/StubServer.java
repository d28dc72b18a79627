/*
 * Gives JVM-run tests a local HTTP backend. start() launches the server at most once per JVM by
 * locking the system properties and recording the URL there, because static fields are not shared
 * when the class is loaded more than once. launch() rebuilds the stub jar with Maven when it is
 * missing or older than its sources, picks a free loopback port and starts the jar in a child java
 * process. It registers a shutdown hook to stop that process and polls the port until it accepts
 * connections. settings() posts name and value pairs to the running server, starting it first if
 * needed.
 */
package prilatia.net.optixapp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The tests' backend: starts the stub server (stubs/server) once per JVM on a free 127.0.0.1 port,
 * points the app's setting {@code optix.server} at it and stops it when the JVM exits.
 * Call {@link #start()} from {@code @BeforeClass}.
 */
public final class StubServer {
    /** JVM-wide record of the running server's URL: Robolectric loads this class once per sandbox. */
    private static final String STARTED = "optix.stubserver.url";

    /**
     * Static helpers only; no instances are created.
     */
    private StubServer() {
    }

    /** Starts the server unless it runs already; sets {@code optix.server} and returns the base URL. */
    public static String start() {
        // All class loaders in the JVM share one Properties object, so locking it serialises
        // start() across them, while each loader keeps its own static fields.
        synchronized (System.getProperties()) {
            String url = System.getProperty(STARTED);
            if (url == null) {
                url = launch();
                System.setProperty(STARTED, url);
            }
            // Set on each call, including calls that find the server already running.
            System.setProperty("optix.server", url);
            return url;
        }
    }

    /**
     * Changes the running server's settings (names and values as its environment takes them, see
     * stubs/server/README.md); with none given, puts back the seed's: no network, no single sign-on,
     * access requests, no alert page.
     */
    public static void settings(String... nameValues) throws IOException {
        // Arguments alternate name, value. An odd count fails with an index error when reading the
        // missing last value.
        if (nameValues.length == 0) nameValues = new String[] {"STUB_NETWORK", "0", "STUB_SSO", "0", "STUB_REQUEST_ACCESS", "1", "STUB_ALERT_URL", ""};
        StringBuilder form = new StringBuilder();
        // Example: ("STUB_ALERT_URL", "/static/alert.html") becomes
        // STUB_ALERT_URL=%2Fstatic%2Falert.html. Names are sent as they are, values are
        // URL-encoded, and an empty value gives "NAME=".
        for (int i = 0; i < nameValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        // start() makes sure the server is running and gives the base URL, which has no trailing
        // slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(start() + "/api/stub/settings").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; any status other than 200 throws.
        if (connection.getResponseCode() != 200) throw new IllegalStateException("stub/settings: " + connection.getResponseCode());
    }

    private static String launch() {
        try {
            // Paths are resolved against the JVM's working directory, so tests must run from the
            // directory that contains stubs/server.
            Path dir = Paths.get("stubs/server").toAbsolutePath();
            Path jar = dir.resolve("target/stub-server.jar");
            // Rebuilds when any file under src, data, pom.xml or the app's GraphQL schema is newer
            // than the jar; paths that do not exist are skipped.
            if (!Files.exists(jar) || newerThan(jar, dir.resolve("src"), dir.resolve("data"), dir.resolve("pom.xml"),
                    Paths.get("src/main/graphql/schema.sdl"))) {
                Files.createDirectories(dir.resolve("target"));
                // Needs mvn on the PATH. Build output goes to the build log, and a non-zero exit
                // code throws.
                run(new ProcessBuilder("mvn", "-q", "-f", dir.resolve("pom.xml").toString(), "package", "-DskipTests")
                        .redirectErrorStream(true).redirectOutput(dir.resolve("target/stub-server-build.log").toFile()));
            }
            int port;
            // Port 0 makes the system pick a free loopback port. The probe socket is closed before
            // the child starts so the child can bind that port.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            // Runs the child with the same Java installation as the test JVM.
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            File log = dir.resolve("target/stub-server-test.log").toFile();
            Process server = new ProcessBuilder(java, "-jar", jar.toString(), String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Stops the child when the JVM exits, waiting up to 5 seconds. If that wait is
            // interrupted, the interrupt flag is set again.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.destroy();
                try {
                    server.waitFor(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }));
            // Tries to connect every 100ms, each try timing out after 500ms, for up to 60 seconds.
            // It fails early if the child process has exited, pointing to its log.
            long deadline = System.currentTimeMillis() + 60_000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                    return "http://127.0.0.1:" + port;
                } catch (IOException notYet) {
                    if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("stub server did not start; see " + log);
                    }
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the stub server", e);
        }
    }

    /**
     * Files.walk includes the source path itself, so a changed single file such as pom.xml also
     * counts as newer.
     */
    private static boolean newerThan(Path jar, Path... sources) throws IOException {
        long built = Files.getLastModifiedTime(jar).toMillis();
        for (Path source : sources) {
            if (!Files.exists(source)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(source)) {
                if (files.anyMatch(p -> p.toFile().lastModified() > built)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void run(ProcessBuilder builder) throws IOException, InterruptedException {
        // Blocks until the Maven build exits.
        int code = builder.start().waitFor();
        if (code != 0) {
            throw new IllegalStateException("stub server build failed; see stubs/server/target/stub-server-build.log");
        }
    }
}
