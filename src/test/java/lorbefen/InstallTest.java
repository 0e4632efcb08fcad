/*
 * Runs the installer end to end against a local pack host, then checks the files it leaves behind:
 * mods in the pack's game folder, a Fabric version in the official launcher's folder, the realm's
 * entry in servers.dat, and a launcher profile. The update and damage tests drive Installer
 * directly: they load a pack list, install it, and then read which paths the host was asked for.
 * Each test opens its own PackHost, which empties both folders first, so no test depends on
 * another's leftovers.
 */
package lorbefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

class InstallTest {

    /**
     * Swallows all progress so that installs run silently.
     */
    private static final Installer.Progress QUIET = new Installer.Progress() {
        public void step(String message) {}
        public void bytes(long done, long total, String file) {}
    };

    private static Path mods() { return Places.gameDir().resolve("mods"); }

    @Test
    void installOnlyInstallsThePackAndTheLauncherOffersIt() throws Exception {
        try (PackHost host = new PackHost()) {
            host.pack("/pack.json", "1", "", host.mod("a+1.21.1.jar", "mod a".getBytes()));
            Files.createDirectories(Places.minecraftDir());
            // A profile the player already has, which must still be there afterwards.
            Files.writeString(LauncherHandoff.profilesFile(), "{\"profiles\":{\"other\":{\"name\":\"Mine\"}}}");

            // Standard output is captured to read main's summary line, and it is restored in
            // finally even if main throws.
            PrintStream was = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            try {
                Main.main(new String[] {"--install-only"});
            } finally {
                System.setOut(was);
            }
            assertTrue(out.toString(StandardCharsets.UTF_8).contains("installed version lorbefen-1.21.1, profile written, current=true"), out.toString());
            assertEquals("mod a", Files.readString(mods().resolve("a+1.21.1.jar")));

            String version = Files.readString(Places.minecraftDir().resolve("versions/lorbefen-1.21.1/lorbefen-1.21.1.json"));
            // The version file inherits from the plain game version and names the Fabric loader.
            assertTrue(version.contains("\"inheritsFrom\": \"1.21.1\"") && version.contains("net.fabricmc:fabric-loader:0.20.1"));
            // The text is matched against Gson's pretty-printed layout, so a change of nesting
            // depth or indentation breaks this check.
            assertTrue(version.contains("\"--quickPlayMultiplayer\",\n      \"127.0.0.1:25566\""), version);

            ListBinaryTag servers = BinaryTagIO.unlimitedReader()
                    .read(Places.gameDir().resolve("servers.dat"), BinaryTagIO.Compression.NONE).getList("servers");
            // The realm's entry is first in the pack's own servers.dat, not in the player's.
            assertEquals("127.0.0.1:25566", servers.getCompound(0).getString("ip"));

            String profiles = Files.readString(LauncherHandoff.profilesFile());
            assertTrue(profiles.contains("\"lastVersionId\": \"lorbefen-1.21.1\"") && profiles.contains("\"Mine\""));
            assertTrue(LauncherHandoff.profileCurrent("lorbefen-1.21.1", Places.gameDir(), 6144));

            // The launcher stand-in, found through ProgramFiles, offers the profile just written.
            assertTrue(LauncherHandoff.openLauncher());
            Path log = Places.minecraftDir().resolve("launcher-stand-in.log");
            // Polls up to a hundred times at 100 ms, about ten seconds, for the log to appear.
            for (int i = 0; i < 100 && !Files.exists(log); i++) Thread.sleep(100);
            assertTrue(Files.readString(log).contains("lastVersionId=lorbefen-1.21.1 gameDir=" + Places.gameDir().toAbsolutePath()));
        }
    }

    @Test
    void updatesFetchOnlyWhatChangedAndRemoveWhatWasDropped() throws Exception {
        try (PackHost host = new PackHost()) {
            String a = host.mod("a.jar", "mod a".getBytes()), b = host.mod("b.jar", "mod b".getBytes());
            host.pack("/pack.json", "1", "", a, b);
            Manifest first = Installer.loadManifest().manifest;
            Installer.install(first, QUIET);
            assertTrue(Installer.isCurrent(first));
            // A file that is not in the pack, which a later update must leave alone.
            Files.writeString(mods().resolve("mine.jar"), "the player's own");

            // Clearing the log lets the next assertion see only what the repeated install asked
            // for. That is nothing, not even the pack list, since install works from the manifest
            // it is given.
            host.requests.clear();
            Installer.install(first, QUIET);
            assertEquals(List.of(), host.requests);

            // A changed file on disk is caught by its hash and fetched again.
            Files.writeString(mods().resolve("a.jar"), "mod A");
            Installer.install(first, QUIET);
            // Only the changed mod is fetched again, because b.jar still matches.
            assertEquals(List.of("/a.jar"), host.requests);

            host.pack("/pack.json", "2", "", a);
            Manifest second = Installer.loadManifest().manifest;
            // The new pack version alone makes the installed state out of date.
            assertFalse(Installer.isCurrent(second));
            Installer.install(second, QUIET);
            // The dropped b.jar is removed, while the player's own mine.jar survives.
            assertFalse(Files.exists(mods().resolve("b.jar")));
            assertTrue(Files.exists(mods().resolve("a.jar")) && Files.exists(mods().resolve("mine.jar")));
        }
    }

    @Test
    void aDamagedDownloadStopsTheInstall() throws Exception {
        try (PackHost host = new PackHost()) {
            host.pack("/pack.json", "1", "", host.mod("a+1.21.1.jar", "mod a".getBytes()));
            // The host now serves other bytes under the same name, while the pack entry keeps the
            // original hash and size.
            host.files.put("/a+1.21.1.jar", "tampered".getBytes());
            Manifest m = Installer.loadManifest().manifest;
            Exception e = assertThrows(Exception.class, () -> Installer.install(m, QUIET));
            assertEquals("a arrived damaged (checksum mismatch). Please try again.", e.getMessage());
            // No partial file with the .part suffix is left behind after the failed download.
            assertFalse(Files.exists(mods().resolve("a+1.21.1.jar.part")));
            // A failed install must not be recorded as current.
            assertFalse(Installer.isCurrent(m));
        }
    }

    @Test
    void theServerListKeepsThePlayersEntries() throws Exception {
        Path dat = Files.createTempDirectory("servers").resolve("servers.dat");
        // An entry of the player's, with an icon, that must come back unchanged.
        CompoundBinaryTag other = CompoundBinaryTag.builder().putString("name", "Friends")
                .putString("ip", "friends.example").putByteArray("icon", new byte[] {1, 2}).build();
        BinaryTagIO.writer().write(CompoundBinaryTag.builder()
                .put("servers", ListBinaryTag.listBinaryTag(BinaryTagTypes.COMPOUND, List.of(other))).build(),
                dat, BinaryTagIO.Compression.NONE);

        // The first call adds Realm at the front and the second only repoints it, so the list ends
        // with two entries, not three.
        Nbt.upsertServer(dat, "Realm", "old.example");
        Nbt.upsertServer(dat, "Realm", "new.example:25566");

        ListBinaryTag servers = BinaryTagIO.unlimitedReader().read(dat, BinaryTagIO.Compression.NONE).getList("servers");
        assertEquals(2, servers.size());
        assertEquals("new.example:25566", servers.getCompound(0).getString("ip"));
        // equals compares the whole compound, icon included.
        assertEquals(other, servers.getCompound(1));
    }
}
