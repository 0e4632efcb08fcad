package lorbefen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One place does this: make the game folder match the pack.
 *
 * Files that are already correct are not re-downloaded, and files installed
 * earlier that the pack no longer mentions are removed, so updating is also
 * tidying up.
 */
public final class Installer {

    /** progress: (step message, bytes done, bytes total). */
    public interface Progress {
        void step(String message);
        void bytes(long done, long total, String file);
    }

    /** A manifest plus where it came from, for the updater. */
    public static final class Loaded {
        public final Manifest manifest;
        public final boolean fromCache;
        public final String problem;   // non-null when we fell back, worth showing
        Loaded(Manifest m, boolean cache, String problem) { this.manifest = m; this.fromCache = cache; this.problem = problem; }
    }

    private Installer() {}

    /**
     * Fetch the manifest: each configured address first, then the cached copy.
     *
     * Every address must clear {@link PackTrust}. A failure moves on to the next
     * address rather than ending the search. A manifest that does not verify is
     * not used at all.
     */
    public static Loaded loadManifest() {
        // The cache body and its signature sit side by side in the home folder, and both are
        // rewritten together after every verified fetch.
        Path cache = Places.home().resolve("manifest-cache.json");
        Path sigCache = Places.home().resolve("manifest-cache.sig");
        List<String> urls = Places.manifestUrls();
        // With no addresses the loop is skipped, and this message stays as the reason if the cache
        // is also unusable.
        String problem = urls.isEmpty() ? "This copy of Lorbefen has no pack address set." : null;
        for (String url : urls) {
            try {
                // A response is only ever used once its signature has checked out
                // against the bytes received, never before.
                byte[] body = Net.bytes(url);
                // The .sig address is fetched only when PackTrust requires a signature; otherwise
                // an empty signature goes to verify.
                String sig = PackTrust.required() ? Net.text(sigUrl(url)).trim() : "";
                PackTrust.verify(body, sig);
                Manifest m = Manifest.parse(new String(body, StandardCharsets.UTF_8));
                // Keep the verified bytes and their signature together, so that
                // every offline launch re-checks the exact document it trusts.
                Files.createDirectories(cache.getParent());
                // A failure writing either cache file still counts as a failed address, so the
                // loop moves on to the next one.
                Files.write(cache, body);
                Files.writeString(sigCache, sig, StandardCharsets.UTF_8);

                // Remember the pack's new address, if it moved.
                Path last = Places.home().resolve("manifest-url.txt");
                // The new address is recorded only when the manifest names one that differs from
                // the address it was fetched from.
                if (m.manifestUrl != null && !m.manifestUrl.equals(url)) {
                    Files.writeString(last, m.manifestUrl, StandardCharsets.UTF_8);
                }
                return new Loaded(m, false, null);
            } catch (Exception e) {
                // Only the first failure is kept, so the message says why the first address
                // failed, not the last.
                if (problem == null) problem = "Could not read the realm's pack list (" + e.getMessage() + ").";
            }
        }
        try {
            if (Files.isRegularFile(cache)) {
                // Even offline, re-verify: the cache is only ever trusted as
                // signed, including the signature stored alongside it.
                byte[] body = Files.readAllBytes(cache);
                // A missing .sig file is passed as an empty signature, so the cache is used only
                // when verify accepts that.
                PackTrust.verify(body, Files.isRegularFile(sigCache)
                        ? Files.readString(sigCache).trim() : "");
                Manifest m = Manifest.parse(new String(body, StandardCharsets.UTF_8));
                // The online problem is passed along, so the caller can say why the pack came from
                // the cache.
                return new Loaded(m, true, problem);
            }
        } catch (Exception ignored) { /* corrupt cache is as good as no cache */ }
        // Both sources failed: manifest is null here, and callers must check it before use.
        return new Loaded(null, false, problem);
    }

    /** The signature's address: the manifest's, with ".sig" in place of ".json". */
    static String sigUrl(String url) {
        // Example: ".../pack.json" gives ".../pack.sig" and ".../pack" gives ".../pack.sig"; 5 is
        // the length of ".json".
        return url.endsWith(".json") ? url.substring(0, url.length() - 5) + ".sig" : url + ".sig";
    }

    // --- what is installed ---------------------------------------------------------

    private static Path statePath() { return Places.home().resolve("state.json"); }

    /**
     * An unreadable or corrupt state file yields an empty map, so no mod has a record and each
     * present file gets hashed.
     */
    private static Map<String, Object> loadState() {
        try {
            if (Files.isRegularFile(statePath()))
                return Json.parseObject(Files.readString(statePath()));
        } catch (Exception ignored) { /* start fresh */ }
        return new LinkedHashMap<>();
    }

    private static void saveState(Map<String, Object> state) throws IOException {
        Files.createDirectories(statePath().getParent());
        // Written to a sibling temp file and then moved over, so a crash during the write leaves
        // the previous state.json in place.
        Path tmp = statePath().resolveSibling("state.json.tmp");
        Files.writeString(tmp, Json.write(state), StandardCharsets.UTF_8);
        Files.move(tmp, statePath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** True when everything the manifest lists is already here and intact. */
    public static boolean isCurrent(Manifest manifest) {
        Map<String, Object> state = loadState();
        Map<String, Object> mods = Json.obj(state, "mods");
        // A changed pack version alone makes the install stale, even when every file matches.
        if (mods == null || !manifest.packVersion.equals(Json.str(state, "packVersion", ""))) return false;

        for (Manifest.Mod m : manifest.mods) {
            Map<String, Object> seen = Json.obj(mods, m.file);
            Path p = Places.gameDir().resolve("mods").resolve(m.file);
            // Only the recorded hash is compared, and no file is hashed here, which keeps this
            // check cheap on every launch.
            if (seen == null || !m.sha1.equals(Json.str(seen, "sha1", "")) || !Files.isRegularFile(p)) return false;
        }
        return true;
    }

    public static String installedPackVersion() {
        return Json.str(loadState(), "packVersion", null);
    }

    // --- the install ---------------------------------------------------------------

    public static String install(Manifest manifest, Progress progress) throws Exception {
        Path gameDir = Places.gameDir();
        Path mods = gameDir.resolve("mods");
        Files.createDirectories(mods);

        Map<String, Object> state = loadState();
        Map<String, Object> installedMods = Json.obj(state, "mods");
        // First install: an empty map, so step 2 has nothing to remove.
        if (installedMods == null) installedMods = new LinkedHashMap<>();

        // 1. Mods: download what is missing or wrong, verify everything we touched.
        progress.step("Checking files");
        List<Manifest.Mod> fetch = new ArrayList<>();
        Map<String, Object> newRecord = new LinkedHashMap<>();

        for (Manifest.Mod m : manifest.mods) {
            Path local = mods.resolve(m.file);
            boolean good = false;

            if (Files.isRegularFile(local)) {
                Map<String, Object> was = Json.obj(installedMods, m.file);
                // A small size+mtime cache keeps launches fast; a hash is the truth.
                long size = Files.size(local);
                long mtime = Files.getLastModifiedTime(local).toMillis();
                // Fast path: the recorded hash must match the manifest and size and mtime must be
                // unchanged since recording; otherwise the file is hashed in full.
                if (was != null && m.sha1.equals(Json.str(was, "sha1", ""))
                        && Json.num(was, "size", -1) == size && Json.num(was, "mtime", -1) == mtime) {
                    good = true;
                } else if (m.sha1.equals(sha1(local))) {
                    good = true;
                }
            }
            if (good) {
                // Re-recorded from the file on disk, so the next launch compares against its
                // current size and mtime.
                newRecord.put(m.file, record(m.sha1, local));
            } else {
                fetch.add(m);
            }
        }

        long totalBytes = 0;
        // Unknown sizes (-1) count as zero, so with unknown sizes the reported done can exceed the
        // total.
        for (Manifest.Mod m : fetch) totalBytes += Math.max(m.size, 0);
        long doneBytes = 0;

        for (Manifest.Mod m : fetch) {
            Path target = mods.resolve(m.file);
            // The download lands in a .part file and replaces the mod only after its hash matches.
            Path part = mods.resolve(m.file + ".part");
            String label = prettyName(m.file);

            progress.step("Downloading " + label);
            // Copied into fixed locals because the lambda cannot capture doneBytes or totalBytes,
            // which change.
            long base = doneBytes;
            final long tot = totalBytes;
            Net.download(m.url, part, n -> progress.bytes(base + n, tot, label));

            if (!sha1(part).equals(m.sha1)) {
                Files.deleteIfExists(part);
                // Throwing here ends the install before state is saved, so the next run checks
                // every file again.
                throw new IOException(label + " arrived damaged (checksum mismatch). Please try again.");
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            // The larger of declared and actual size, so progress still advances for a mod whose
            // size is unknown.
            doneBytes += Math.max(m.size, Files.size(target));
            newRecord.put(m.file, record(m.sha1, target));
        }

        // 2. Anything we manage that the pack no longer lists is noise: remove it.
        for (String old : installedMods.keySet()) {
            // Only names recorded in state are candidates, so files the player added to mods by
            // hand are left alone.
            if (!newRecord.containsKey(old)) {
                Files.deleteIfExists(mods.resolve(old));
            }
        }
        // Leftover partials from an earlier crash.
        try (var stale = Files.newDirectoryStream(mods, "*.part")) {
            // Every *.part file in mods is deleted, whoever made it.
            for (Path p : stale) Files.deleteIfExists(p);
        }

        // 3. The Minecraft version.
        progress.step("Setting up Minecraft " + manifest.minecraft);
        String versionId = writeVersion(manifest);

        // 4. servers.dat.
        progress.step("Adding Lorbefen to your server list");
        // With no server host, servers.dat is left untouched.
        if (!manifest.serverHost.isEmpty()) {
            Nbt.upsertServer(gameDir.resolve("servers.dat"), manifest.realmName, manifest.serverAddress());
        }

        // 5. Seed options.txt from the player's own Minecraft, once.
        Path ours = gameDir.resolve("options.txt");
        Path theirs = Places.minecraftDir().resolve("options.txt");
        // Copied only when ours is absent, so later changes the player makes are kept.
        if (!Files.exists(ours) && Files.isRegularFile(theirs)) {
            Files.copy(theirs, ours);
        }

        // 6. Only now is installation complete.
        state.put("packVersion", manifest.packVersion);
        // Replacing the mods record outright drops removed files, so step 2 will not try them
        // again next time.
        state.put("versionId", versionId);
        state.put("mods", newRecord);
        saveState(state);
        return versionId;
    }

    private static Map<String, Object> record(String sha1, Path file) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sha1", sha1);
        m.put("size", Files.size(file));
        m.put("mtime", Files.getLastModifiedTime(file).toMillis());
        return m;
    }

    /** "fabric-api-0.102.0+1.21.1.jar" -> "fabric-api" */
    static String prettyName(String file) {
        // A '+' at index 0 is kept, since cutting there would leave an empty name.
        String n = file.endsWith(".jar") ? file.substring(0, file.length() - 4) : file;
        int plus = n.indexOf('+');
        return plus > 0 ? n.substring(0, plus) : n;
    }

    public static String sha1(Path file) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            try (var in = Files.newInputStream(file)) {
                int n;
                while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            }
            // Lowercase hex, matching the lowercased sha1 values that Manifest.parse stores.
            return HexFormat.of().formatHex(d.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // --- the Minecraft version -----------------------------------------------------

    /**
     * Writes the Fabric version profile the launcher will run.
     *
     * Fabric's profile is used as published, renamed, with the quick-play
     * arguments added to it.
     */
    static String writeVersion(Manifest m) throws IOException {
        String mc = m.minecraft;
        String loader = m.fabricLoader;
        String base = "fabric-loader-" + loader + "-" + mc;

        // Offline first: the profile ships inside the launcher.
        String profileJson = null;
        // A bundled profile is named by loader and Minecraft version; the network is used only
        // when none is bundled.
        try (InputStream in = Installer.class.getResourceAsStream("/lorbefen/fabric/" + base + ".json")) {
            if (in != null) profileJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (profileJson == null) {
            profileJson = Net.text("https://meta.fabricmc.net/v2/versions/loader/"
                    + mc + "/" + loader + "/profile/json");
        }

        Map<String, Object> profile = Json.parseObject(profileJson);
        String id = "lorbefen-" + mc;
        profile.put("id", id);
        // A profile built on another Minecraft version is refused before anything is written.
        if (!mc.equals(Json.str(profile, "inheritsFrom", ""))) {
            throw new IOException("Fabric profile does not match Minecraft " + mc);
        }

        Map<String, Object> args = Json.obj(profile, "arguments");
        if (args == null) { args = new LinkedHashMap<>(); profile.put("arguments", args); }

        // Quickplay connect: starting this version drops the player on the server.
        List<Object> game = new ArrayList<>(Json.arr(args, "game"));
        if (!m.serverHost.isEmpty()) {
            game.add("--quickPlayMultiplayer");
            game.add(m.serverAddress());
        }
        args.put("game", game);
        // Ensures the arguments object also has a jvm list, empty if Fabric supplied none.
        if (!args.containsKey("jvm")) args.put("jvm", new ArrayList<>());

        Path dir = Places.minecraftDir().resolve("versions").resolve(id);
        Files.createDirectories(dir);
        Path target = dir.resolve(id + ".json");
        String text = Json.write(profile);
        // Replace only when the contents differ.
        if (!Files.isRegularFile(target) || !Files.readString(target).equals(text)) {
            Files.writeString(target, text, StandardCharsets.UTF_8);
        }

        // An empty placeholder jar for the version.
        Path jar = dir.resolve(id + ".jar");
        // Created once and left empty; an existing jar is not touched.
        if (!Files.exists(jar)) {
            Files.createFile(jar);
        }
        return id;
    }
}
