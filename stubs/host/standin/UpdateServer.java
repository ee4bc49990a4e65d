/*
 * Stand-in for the update server that the app asks for a newer installer app
 * (https://{kaps,stage-kad,china-kad,china-stage-kad}.updates.example/kaps/apk, NetworkUtils.getAMZURL):
 * the JDK's HTTPS server on this machine's port 443. The tests' hosts file leads those names here,
 * and the JVM's key store and trust store (pom.xml's argLine) hold its certificate, updates.p12.
 * POST /kaps/apk with the device's XML answers the size, url and version of the one APK it serves,
 * or fail for any other package; a GET of that url serves the file, or the rest of it from a
 * "Range: bytes=N-" with 206. Anything else fails as a server would (404, 405, 416).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class UpdateServer implements Closeable {
    private static final String APK = "application/vnd.android.package-archive";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private static UpdateServer running;

    private final HttpsServer server;
    private final String packageName;
    private final String version;
    private final File apk;
    private volatile int stallAfter = -1;
    private volatile CountDownLatch stalled = new CountDownLatch(0);
    /** Each request received, as "METHOD path" and the Range header if one came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The installer app that pom.xml builds from src/test/apk, served as {@code version}. */
    public static UpdateServer installer(String version) throws IOException {
        return new UpdateServer("com.sec.knox.knoxappsinstaller", version,
                new File("target/test-apk/installer.apk"));
    }

    /**
     * Starts serving {@code apk} as version {@code version} of {@code packageName}, in place of a
     * server that an earlier test left running.
     */
    public UpdateServer(String packageName, String version, File apk) throws IOException {
        if (running != null) {
            running.close();
        }
        running = this;
        this.packageName = packageName;
        this.version = version;
        this.apk = apk;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Like a slow network: the next file body stops after {@code bytes} until {@link #resume()}.
     */
    public void stall(int bytes) {
        stalled = new CountDownLatch(1);
        stallAfter = bytes;
    }

    public void resume() {
        stalled.countDown();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(method + " " + path + (range == null ? "" : " " + range));
        String file = "/kaps/download/" + apk.getName();
        if (path.equals("/kaps/apk")) {
            if (!method.equals("POST")) {
                reply(ex, 405, null, null);
                return;
            }
            String device = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            if (device.contains("<packageName>" + packageName + "</packageName>") && apk.isFile()) {
                answer = "<status>success</status><size>" + apk.length() + "</size><url>https://"
                        + ex.getRequestHeaders().getFirst("Host") + file + "</url><version>" + version
                        + "</version>";
            } else {
                answer = "<status>fail</status><code>404</code><description>No such package</description>";
            }
            reply(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>"
                    + answer + "</response>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(file) && apk.isFile()) {
            if (!method.equals("GET")) {
                reply(ex, 405, null, null);
                return;
            }
            byte[] data = Files.readAllBytes(apk.toPath());
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher m = range == null ? null : RANGE.matcher(range);
            // Any Range other than "bytes=N-", such as "bytes=0-99" or several ranges, gets the
            // whole file with 200 here. A server that honours that range sends 206 with just that
            // part.
            if (m == null || !m.matches()) {
                reply(ex, 200, APK, data);
            } else if (Long.parseLong(m.group(1)) >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                reply(ex, 416, null, null);
            } else {
                int from = Integer.parseInt(m.group(1));
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                byte[] rest = new byte[data.length - from];
                System.arraycopy(data, from, rest, 0, rest.length);
                reply(ex, 206, APK, rest);
            }
        } else {
            reply(ex, 404, null, null);
        }
    }

    private void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                int first = APK.equals(type) && stallAfter >= 0 ? Math.min(stallAfter, body.length) : 0;
                out.write(body, 0, first);
                out.flush();
                if (first > 0) {
                    stallAfter = -1;
                    stalled.await();
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        ex.close();
    }

    @Override
    public void close() {
        resume();
        server.stop(0);
    }
}
