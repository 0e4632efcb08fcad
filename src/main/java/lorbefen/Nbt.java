/*
 * Reads servers.dat as a named NBT compound, rebuilds its servers list with one entry pointed at
 * the given address, and writes the whole root back uncompressed. A missing file starts from an
 * empty, unnamed root, so the first install creates both the file and its folder.
 */
package lorbefen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/** Minecraft's server list, servers.dat: an uncompressed NBT file that the game owns too. */
public final class Nbt {

    private Nbt() {}

    /**
     * Points the entry called {@code name} at {@code address}, or puts a new entry first in the
     * list. Every other entry, and every other tag of ours, stays as the game wrote it.
     */
    public static void upsertServer(Path serversDat, String name, String address) throws IOException {
        // The root's name is kept as read, so the game reads back exactly what it wrote.
        Map.Entry<String, CompoundBinaryTag> root = Files.isRegularFile(serversDat)
                ? BinaryTagIO.unlimitedReader().readNamed(serversDat, BinaryTagIO.Compression.NONE)
                : Map.entry("", CompoundBinaryTag.empty());
        List<BinaryTag> servers = new ArrayList<>();
        boolean found = false;
        // A root with no servers list reads as an empty list, so the loop does nothing and the new
        // entry becomes the only one.
        for (BinaryTag t : root.getValue().getList("servers")) {
            // Only the first entry with that name is changed; a later duplicate is copied through
            // as it was.
            if (!found && t instanceof CompoundBinaryTag c && name.equals(c.getString("name"))) {
                // The tags are immutable: putString returns a new compound with ip replaced and
                // its other tags, such as an icon, kept, so t must be reassigned before it is
                // added.
                t = c.putString("ip", address);
                found = true;
            }
            servers.add(t);
        }
        // First in the list, so the realm is the entry the player sees at the top.
        if (!found) {
            servers.add(0, CompoundBinaryTag.builder().putString("name", name).putString("ip", address).build());
        }
        // put also returns a new root, keeping every other top-level tag next to the rebuilt list.
        CompoundBinaryTag updated = root.getValue()
                .put("servers", ListBinaryTag.listBinaryTag(BinaryTagTypes.COMPOUND, servers));
        Files.createDirectories(serversDat.getParent());
        BinaryTagIO.writer().writeNamed(Map.entry(root.getKey(), updated), serversDat,
                BinaryTagIO.Compression.NONE);
    }
}
