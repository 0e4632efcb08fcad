/*
 * Runs a loopback HTTP server that answers each path from an in-memory map, logs every requested
 * path, and points the launcher's manifest address at its /pack.json. mod and pack build the JSON
 * a pack list holds, so a test can describe a pack in a line or two. close stops the server but
 * leaves the system properties set.
 */
package lorbefen;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/** The realm's web host for the tests: serves what a test puts in it, on a loopback port. */
final class PackHost implements AutoCloseable {

    /**
     * Concurrent because the server's thread reads this map while a test replaces entries in it.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Holds the requested paths in arrival order, 404s included.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts a host with a fresh launcher and game folder, and no pack settings. */
    PackHost() throws IOException {
        System.clearProperty("lorbefen.packKey");
        for (Path p : List.of(Places.home(), Places.minecraftDir())) {
            if (Files.exists(p)) try (Stream<Path> all = Files.walk(p)) {
                // Reverse order deletes each file before the folder that holds it.
                for (Path f : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
        // Port 0 lets the system choose a free port, and url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            // A missing path gets 404 with a length of -1, meaning no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("lorbefen.manifestUrl", url("/pack.json"));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a mod and gives its pack-list entry. */
    String mod(String file, byte[] bytes) throws Exception {
        files.put("/" + file, bytes);
        Path tmp = Files.createTempFile("mod", ".jar");
        Files.write(tmp, bytes);
        // The hash is taken with the installer's own sha1, through a temporary file because that
        // method takes a path.
        String sha1 = Installer.sha1(tmp);
        Files.delete(tmp);
        // The entry is built by joining strings, so a file name containing a quote would break the
        // JSON.
        return "{\"file\":\"" + file + "\",\"sha1\":\"" + sha1 + "\",\"size\":" + bytes.length
                + ",\"url\":\"" + url("/" + file) + "\"}";
    }

    /** Serves a pack list with these mods, and whatever more top-level fields are given. */
    void pack(String path, String version, String extra, String... mods) {
        // extra is pasted in as it stands before mods, so a non-empty value must end with a comma.
        files.put(path, ("{\"format\":1,\"packVersion\":\"" + version + "\",\"realmName\":\"Test Realm\","
                + "\"server\":{\"address\":\"127.0.0.1\",\"port\":25566}," + extra
                + "\"mods\":[" + String.join(",", mods) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    @Override public void close() {
        server.stop(0);
    }
}
