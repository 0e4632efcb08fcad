/*
 * Holds the pack description and builds it from JSON text in one pass. parse starts from the field
 * defaults below and overrides whatever the document supplies. It refuses a newer format,
 * incomplete mod entries, and mod file names that could leave the mods folder. The news list, the
 * launcher fields and the moved address are optional.
 */
package lorbefen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the community has agreed to play: the pack, the server, and the exact
 * Minecraft build the mods were tested against.
 */
public final class Manifest {

    // The manifest text as it was parsed.
    public String raw;

    public static final class Mod {
        public String file;     // "fabric-api-0.102.0+1.21.1.jar"
        public String sha1;
        public String url;
        public long size;       // bytes; -1 when unknown
    }

    public static final class News {
        public String title;
        public String text;
    }

    public String packVersion = "?";
    public String realmName = "The Realm";
    public String serverHost = "";
    public int serverPort = 25565;
    public String minecraft = "1.21.1";
    public String fabricLoader = "0.20.1";
    public int memoryMb = 6144;

    // Where the newest launcher download lives. Optional.
    public String launcherVersion = null;
    public String launcherUrl = null;

    // The address the pack's own copy now lives at, if it moved.
    public String manifestUrl = null;

    public final List<Mod> mods = new ArrayList<>();
    public final List<News> news = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static Manifest parse(String json) {
        Map<String, Object> root = Json.parseObject(json);
        Manifest m = new Manifest();
        m.raw = json;

        // A missing format counts as 1; only larger numbers are refused, so older documents still
        // parse.
        long format = Json.num(root, "format", 1);
        if (format > 1) {
            throw new IllegalStateException(
                "This pack needs a newer Lorbefen. Please download the latest Lorbefen.");
        }
        m.packVersion = Json.str(root, "packVersion", "?");
        m.realmName = Json.str(root, "realmName", m.realmName);

        Map<String, Object> server = Json.obj(root, "server");
        if (server != null) {
            m.serverHost = Json.str(server, "address", "").trim();
            // Without a server object the host stays empty, and Installer then skips the
            // server-list entry and the quick-play arguments.
            m.serverPort = (int) Json.num(server, "port", 25565);
        }

        m.minecraft = Json.str(root, "minecraft", m.minecraft);
        m.fabricLoader = Json.str(root, "fabricLoader", m.fabricLoader);
        m.memoryMb = (int) Json.num(root, "memoryMb", m.memoryMb);

        String moved = Json.str(root, "manifestUrl", "").trim();
        // A blank value becomes null, so callers only need a null check.
        m.manifestUrl = moved.isEmpty() ? null : moved;

        Map<String, Object> launcher = Json.obj(root, "launcher");
        if (launcher != null) {
            m.launcherVersion = Json.str(launcher, "version", null);
            m.launcherUrl = Json.str(launcher, "url", null);
        }

        for (Map<String, Object> e : (List<Map<String, Object>>) (List<?>) Json.arr(root, "mods")) {
            Mod mod = new Mod();
            mod.file = Json.str(e, "file", null);
            // Lower-cased to match the lower-case hex that Installer.sha1 produces; 40 characters
            // is the length of a SHA-1 digest in hex.
            mod.sha1 = Json.str(e, "sha1", "").toLowerCase();
            mod.url = Json.str(e, "url", null);
            mod.size = Json.num(e, "size", -1);
            if (mod.file == null || mod.url == null || mod.sha1.length() != 40) {
                throw new IllegalStateException("The pack list has a broken entry: " + mod.file);
            }
            // Refuse anything that could write outside the mods folder.
            if (mod.file.contains("/") || mod.file.contains("\\") || mod.file.contains("..")) {
                // The ".." test also rejects names such as "a..b.jar", even though they stay
                // inside the folder.
                throw new IllegalStateException("The pack list has a bad file name: " + mod.file);
            }
            m.mods.add(mod);
        }

        for (Map<String, Object> e : (List<Map<String, Object>>) (List<?>) Json.arr(root, "news")) {
            News n = new News();
            n.title = Json.str(e, "title", "");
            n.text = Json.str(e, "text", "");
            m.news.add(n);
        }
        return m;
    }

    /** What the server-list entry should say, and where Minecraft should connect. */
    public String serverAddress() {
        if (serverHost.isEmpty()) return "";
        // The default port is left off: port 25565 gives just the host, while port 25570 gives
        // host:25570.
        return serverPort == 25565 ? serverHost : serverHost + ":" + serverPort;
    }

    public long totalBytes() {
        long t = 0;
        // Entries of unknown size (-1) or zero are skipped, so the total undercounts when sizes
        // are missing.
        for (Mod m : mods) if (m.size > 0) t += m.size;
        return t;
    }
}
