/*
 * Starts the status server as a separate Java process and checks that ServerPing reads its counts.
 * It then checks that the result is offline once the server is gone, or when no host is given. The
 * second test renders the window twice to image files and counts changed pixels in one band, to
 * show that the player count appears with ready but not with nolauncher.
 */
package lorbefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PingTest {

    @Test
    void pingReadsThePlayersFromTheServer() throws Exception {
        int port;
        // The port is borrowed from a socket that the system bound and then closed.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The server stand-in, started as the README starts it.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StatusServer.java", String.valueOf(port), "3", "10").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            ServerPing.Result r = ServerPing.ping("127.0.0.1", port);
            // Retries every 200 ms, for up to about twenty seconds, while the other process
            // starts.
            for (int i = 0; i < 100 && !r.online(); i++) {
                Thread.sleep(200);
                r = ServerPing.ping("127.0.0.1", port);
            }
            assertEquals(new ServerPing.Result(true, 3, 10), r);
            assertEquals("online: 3 of 10 players", r.toString());
        } finally {
            // Waiting for the process to exit frees the port, so the next ping is known to find
            // nobody.
            server.destroy();
            server.waitFor();
        }
        assertEquals("offline", ServerPing.ping("127.0.0.1", port).toString());
        assertEquals("offline", ServerPing.ping("", 25565).toString());
    }

    @Test
    void theCardShowsThePlayerCount() throws Exception {
        try (PackHost host = new PackHost()) {
            host.pack("/pack.json", "1", "");
            Path dir = Files.createTempDirectory("snap");
            Main.main(new String[] {"--snapshot", dir.resolve("ready.png").toString(), "ready"});
            Main.main(new String[] {"--snapshot", dir.resolve("nolauncher.png").toString(), "nolauncher"});
            // The band under the realm name, inside the card's face: ink with a count, bare without.
            assertNotEquals(0, inked(ImageIO.read(dir.resolve("ready.png").toFile())));
            assertEquals(0, inked(ImageIO.read(dir.resolve("nolauncher.png").toFile())));
        }
    }

    private static int inked(BufferedImage img) {
        // Every coordinate is doubled, and the background colour is taken from the band's top-left
        // pixel; any pixel that differs from it counts as ink.
        int n = 0, bg = img.getRGB(2 * Ui.PX, 2 * 342);
        for (int y = 2 * 342; y < 2 * (Ui.CARD_Y + Ui.CARD_H); y++)
            for (int x = 2 * Ui.PX; x < 2 * (Ui.PX + Ui.PW); x++)
                if (img.getRGB(x, y) != bg) n++;
        return n;
    }
}
