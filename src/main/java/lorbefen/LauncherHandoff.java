/*
 * Adds or refreshes one entry in the Minecraft Launcher's launcher_profiles.json, and can find and
 * start that launcher. profileCurrent checks whether the stored entry already matches what
 * writeProfile would write, so an unchanged entry need not be rewritten. writeProfile reads the
 * whole file, changes only that entry, and writes everything back through a temporary file.
 */
package lorbefen;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the "Lorbefen" profile into launcher_profiles.json.
 *
 * That file is how the Minecraft Launcher knows what it can start, so the player
 * can also open the launcher themselves and pick Lorbefen.
 *
 * This file belongs to the launcher, so we only ever add or update one entry.
 */
public final class LauncherHandoff {

    /**
     * Key of the entry inside "profiles"; every other key in that object is read and written back
     * untouched.
     */
    public static final String PROFILE_KEY = "lorbefen";

    private LauncherHandoff() {}

    public static Path profilesFile() {
        return Places.minecraftDir().resolve("launcher_profiles.json");
    }

    public static boolean launcherSetUp() {
        return Files.isRegularFile(profilesFile());
    }

    /** True while the Minecraft Launcher is open. */
    public static boolean launcherRunning() {
        // Scans every running process; a process whose command is not visible gives an empty
        // string, which never matches.
        return ProcessHandle.allProcesses().anyMatch(p -> {
            String cmd = p.info().command().orElse("").toLowerCase(Locale.ROOT);
            // && binds tighter than ||, so minecraft.exe counts only inside a WindowsApps path or
            // a "minecraft launcher" folder, while minecraftlauncher.exe counts anywhere; both
            // tests use the lower-cased path.
            return cmd.endsWith("\\minecraftlauncher.exe")
                || cmd.endsWith("\\minecraft.exe") && (cmd.contains("windowsapps") || cmd.contains("minecraft launcher"));
        });
    }

    private static String javaArgs(int memoryMb) {
        // profileCurrent compares this exact string, so any change here makes every existing entry
        // count as out of date until it is written again.
        return "-Xmx" + memoryMb + "M -XX:+UnlockExperimentalVMOptions -XX:+UseG1GC "
             + "-XX:G1NewSizePercent=20 -XX:G1ReservePercent=20 -XX:MaxGCPauseMillis=50 "
             + "-XX:G1HeapRegionSize=32M";
    }

    /** True when our profile already holds exactly what we would write. */
    public static boolean profileCurrent(String versionId, Path gameDir, int memoryMb) {
        try {
            String raw = Files.readString(profilesFile(), StandardCharsets.UTF_8);
            Map<String, Object> profiles = Json.obj(Json.parseObject(raw), "profiles");
            Map<String, Object> p = profiles == null ? null : Json.obj(profiles, PROFILE_KEY);
            // Only the version, the absolute game folder and the Java arguments are compared, so a
            // changed name, icon or timestamp does not make the entry stale.
            return p != null
                && versionId.equals(Json.str(p, "lastVersionId", ""))
                && gameDir.toAbsolutePath().toString().equals(Json.str(p, "gameDir", ""))
                && javaArgs(memoryMb).equals(Json.str(p, "javaArgs", ""));
        } catch (Exception e) {
            // A missing or unreadable file counts as not current rather than failing.
            return false;
        }
    }

    public static void writeProfile(String versionId, Path gameDir, int memoryMb) throws IOException {
        Path file = profilesFile();
        if (!Files.isRegularFile(file)) {
            throw new IOException("The Minecraft Launcher has not been set up on this PC yet.");
        }
        // The whole document is kept as parsed maps, so fields and profiles this code does not
        // know about survive the write-back.
        Map<String, Object> root = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        Map<String, Object> profiles = Json.obj(root, "profiles");
        if (profiles == null) { profiles = new LinkedHashMap<>(); root.put("profiles", profiles); }

        Map<String, Object> own = Json.obj(profiles, PROFILE_KEY);
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        if (own == null) {
            own = new LinkedHashMap<>();
            // created is set only when the entry is first made; later calls keep the original
            // value.
            own.put("created", now);
            profiles.put(PROFILE_KEY, own);
        }
        own.put("name", "Lorbefen");
        own.put("type", "custom");
        own.put("lastVersionId", versionId);
        own.put("gameDir", gameDir.toAbsolutePath().toString());
        own.put("icon", iconDataUrl());
        own.put("javaArgs", javaArgs(memoryMb));
        own.put("lastUsed", now);

        Path bak = file.resolveSibling("launcher_profiles.json.lorbefen-backup");
        // The backup is taken only once, so it keeps the file as it was before the first write
        // here, not before the latest one.
        if (!Files.exists(bak)) Files.copy(file, bak);

        Path tmp = file.resolveSibling("launcher_profiles.json.lorbefen-tmp");
        // Writing to a sibling file and then moving it over the original means a failure during
        // the write leaves the old file in place.
        Files.writeString(tmp, Json.write(root), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** A small icon for the launcher's sidebar. */
    private static String iconDataUrl() {
        try (InputStream in = LauncherHandoff.class.getResourceAsStream("/lorbefen/art/icon.png")) {
            BufferedImage src = ImageIO.read(in);
            // Draws into a fixed 128 by 128 ARGB canvas; a source that is not square is stretched.
            BufferedImage out = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(src.getScaledInstance(128, 128, BufferedImage.SCALE_SMOOTH), 0, 0, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "png", png);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Exception e) {
            // A missing resource makes ImageIO.read throw on the null stream; that, or any other
            // error, gives this plain string instead of a data URL.
            return "Furnace";
        }
    }

    private static final String STORE_FAMILY = "Microsoft.4297127D64EC6_8wekyb3d8bbwe";

    /** Opens the launcher. True if one was found and started. */
    public static boolean openLauncher() {
        String pf86 = System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)");
        String pf = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files");
        Path[] candidates = {
            Path.of(pf86, "Minecraft Launcher", "MinecraftLauncher.exe"),
            Path.of(pf, "Minecraft Launcher", "MinecraftLauncher.exe"),
            Path.of(pf86, "Minecraft", "MinecraftLauncher.exe"),
        };
        // The Store launcher is started through "explorer.exe shell:AppsFolder\<family>!Minecraft",
        // and only when the Store package is installed.
        if (storeLauncherInstalled()) {
            try {
                new ProcessBuilder("explorer.exe",
                    "shell:AppsFolder\\" + STORE_FAMILY + "!Minecraft").start();
                // Success only means that explorer.exe started; whether the launcher then opens is
                // not checked.
                return true;
            } catch (IOException ignored) {}
        }
        // If the Store start fails, the install folders are tried in order, and the first existing
        // file that starts wins.
        for (Path exe : candidates) {
            if (Files.isRegularFile(exe)) {
                try {
                    new ProcessBuilder(exe.toString()).start();
                    return true;
                } catch (IOException ignored) {}
            }
        }
        return false;
    }

    private static boolean storeLauncherInstalled() {
        try {
            // Searches key names (/k) under the per-user package repository for the part of the
            // family name before the underscore; stderr is merged into stdout.
            Process p = new ProcessBuilder("reg", "query",
                "HKCU\\Software\\Classes\\Local Settings\\Software\\Microsoft\\Windows"
                + "\\CurrentVersion\\AppModel\\Repository\\Packages", "/f", STORE_FAMILY.split("_")[0], "/k")
                .redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot stall on a full pipe while
            // this thread waits for it to exit.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            // The search term alone is not enough; the output must contain it followed by an
            // underscore.
            return out.contains(STORE_FAMILY.split("_")[0] + "_");
        } catch (Exception e) {
            return false;
        }
    }
}
