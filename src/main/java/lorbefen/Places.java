/*
 * Derives every folder from one base, so the official launcher's folder and Lorbefen's own sit
 * side by side under it. The base is APPDATA when it is set and not blank, otherwise the user's
 * home folder.
 */
package lorbefen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Where things live: the official launcher's folder, our own, and the pack's address. */
public final class Places {

    private Places() {}

    // APPDATA on Windows, where the official launcher keeps .minecraft; the home folder elsewhere.
    private static Path base() {
        String appData = System.getenv("APPDATA");
        // A blank APPDATA counts as unset, so on systems without it both folders land directly
        // under the home folder.
        return Path.of(appData != null && !appData.isBlank() ? appData : System.getProperty("user.home"));
    }

    /** The official launcher's folder: launcher_profiles.json, versions/, the player's options.txt. */
    public static Path minecraftDir() { return base().resolve(".minecraft"); }

    /** Lorbefen's own folder: the cached pack list, its remembered address, state.json. */
    public static Path home() { return base().resolve("Lorbefen"); }

    /** The pack's own game folder, kept apart from the player's other worlds and mods. */
    public static Path gameDir() { return home().resolve("game"); }

    /**
     * The pack list's addresses, in the order to try them: where the pack said it moved to,
     * then the address this copy was started with.
     */
    public static List<String> manifestUrls() {
        List<String> urls = new ArrayList<>();
        try {
            Path moved = home().resolve("manifest-url.txt");
            if (Files.isRegularFile(moved)) {
                String url = Files.readString(moved, StandardCharsets.UTF_8).trim();
                if (!url.isEmpty()) urls.add(url);
            }
        } catch (Exception ignored) { /* an unreadable note is as good as none */ }
        String set = System.getProperty("lorbefen.manifestUrl", "").trim();
        if (!set.isEmpty()) urls.add(set);
        // The list is empty when neither a note nor the property gives an address, and a note
        // equal to the property puts that address in twice.
        return urls;
    }
}
