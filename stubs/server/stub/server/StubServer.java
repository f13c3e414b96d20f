package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Stand-in for the library's servers, on 127.0.0.1 (stubs/hosts maps the app's host names there):
 * 8080 the API (API.DOMAIN_ONLINE and DOMAIN_OFFLINE), 8000 the OPAC catalogue, 8123 the OPAC
 * member sign-up page, 7777 the live message events, 6060 the push subscriptions. Answers are
 * computed from seed.json and from what earlier calls changed. Each area of routes is one class
 * with a register(StubServer) method, listed in AREAS.
 */
public class StubServer {

    public static final int API_PORT = 8080, OPAC_PORT = 8000, SIGNUP_PORT = 8123, EVENTS_PORT = 7777, PUSH_PORT = 6060;

    static final List<Consumer<StubServer>> AREAS = List.of(
            UserRoutes::register,
            BookRoutes::register,
            LibraryRoutes::register,
            MessageRoutes::register,
            ProfileRoutes::register,
            OpacRoutes::register,
            PeopleRoutes::register,
            OpacLoanRoutes::register,
            Media::register);

    /** The running server's reset, kept where every class loader of the JVM finds it. */
    static final String RESET = "stub.server.reset", ROWS = "stub.server.rows";

    final Db db = new Db();
    /** "port METHOD /path" -> route; a path ending in "*" matches every path that starts with it. */
    final Map<String, Http.Route> routes = new TreeMap<>();

    /** Registers a route; paths are as the app writes them after the host (API constants without the "/"). */
    public void on(int port, String method, String path, Http.Route route) {
        routes.put(port + " " + method + " " + (path.startsWith("/") ? path : "/" + path), route);
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (System.getProperties().get(RESET) != null) {
            return;
        }
        try {
            StubServer s = new StubServer();
            s.db.reset();
            AREAS.forEach(area -> area.accept(s));
            TreeSet<Integer> ports = new TreeSet<>();
            s.routes.keySet().forEach(k -> ports.add(Integer.parseInt(k.substring(0, k.indexOf(' ')))));
            for (int port : ports) {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                http.createContext("/", exchange -> s.handle(port, exchange));
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server-" + port);
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
            }
            System.getProperties().put(ROWS, (Function<String, String>) table -> {
                synchronized (s.db) {
                    return new JSONArray(s.db.rows(table)).toString();
                }
            });
            System.getProperties().put(RESET, (Runnable) () -> {
                synchronized (s.db) {
                    try {
                        s.db.reset();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Starts the server if needed and reloads the seed data, dropping every change and token. */
    public static void reset() {
        start();
        ((Runnable) System.getProperties().get(RESET)).run();
    }

    /** A table's rows as the server holds them now (JSON text, so that any class loader reads it). */
    @SuppressWarnings("unchecked")
    public static String rows(String table) {
        start();
        return ((Function<String, String>) System.getProperties().get(ROWS)).apply(table);
    }

    Http.Route find(int port, String method, String path) {
        Http.Route r = routes.get(port + " " + method + " " + path);
        for (Map.Entry<String, Http.Route> e : routes.entrySet()) {
            String k = e.getKey();
            if (r == null && k.endsWith("*") && (port + " " + method + " " + path).startsWith(k.substring(0, k.length() - 1))) {
                r = e.getValue();
            }
        }
        return r;
    }

    void handle(int port, HttpExchange exchange) {
        Object out;
        try {
            Http.Route route = find(port, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            if (route == null) {
                out = new Http.Body(404, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (db) {
                    out = route.serve(new Http(exchange, db));
                }
            }
        } catch (Http.Fail f) {
            out = Http.o("meta", f.meta);
        } catch (Exception e) {
            out = Http.o("meta", Http.o("code", 500, "error_message", String.valueOf(e)));
        }
        if (out == null) {
            return;
        }
        Http.Body b = out instanceof Http.Body ? (Http.Body) out
                : new Http.Body(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        try (OutputStream os = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", b.type);
            exchange.sendResponseHeaders(b.status, b.bytes.length == 0 ? -1 : b.bytes.length);
            os.write(b.bytes);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server on 127.0.0.1: 8080 API, 8000 OPAC, 8123 OPAC sign-up, 7777 events, 6060 push");
    }
}
