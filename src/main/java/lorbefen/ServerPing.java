/*
 * Opens a TCP connection, sends a handshake and a status request in the game's framing, reads back
 * one framed status packet, and pulls the online and maximum player counts out of its JSON. Each
 * packet is its VarInt length followed by its bytes, built in memory first so that everything goes
 * out in one write. Any failure at all yields the shared offline result, so callers never see an
 * exception.
 */
package lorbefen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Asks the realm's server how many are playing, the way the game's server list does. */
public final class ServerPing {

    /** What the server said; an offline result when it said nothing usable. */
    public record Result(boolean online, int players, int max) {
        @Override public String toString() {
            return online ? "online: " + players + " of " + max + " players" : "offline";
        }
    }

    private static final Result OFFLINE = new Result(false, 0, 0);

    private ServerPing() {}

    public static Result ping(String host, int port) {
        if (host.isBlank()) return OFFLINE;
        // Short time-outs: the answer only decorates the window, and it is asked again soon.
        try (Socket s = new Socket()) {
            // Allows three seconds to connect, then three seconds for each read.
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setSoTimeout(3000);

            // Handshake: protocol version (-1, as a status query may send), address, port, and
            // next state 1 (status). Then the status request, which has no fields.
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            writeVarInt(hs, 0x00);
            // -1 as a VarInt takes five bytes, FF FF FF FF 0F, because the unsigned shift carries
            // the sign bits down until they run out.
            writeVarInt(hs, -1);
            byte[] h = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(hs, h.length);
            hs.write(h);
            // The port goes as an unsigned 16-bit big-endian value, and write keeps only the low
            // byte, so 25566 is sent as 0x63 then 0xDE.
            hs.write(port >> 8);
            hs.write(port);
            writeVarInt(hs, 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeVarInt(out, hs.size());
            hs.writeTo(out);
            // The status request is a frame of length 1 that holds only packet id 0.
            writeVarInt(out, 1);
            writeVarInt(out, 0x00);
            s.getOutputStream().write(out.toByteArray());

            // The answer: length, packet id 0, then the status JSON as a length-prefixed string.
            InputStream in = s.getInputStream();
            // The frame's length is read but not needed, since the string's own length says how
            // much to read.
            readVarInt(in);
            if (readVarInt(in) != 0x00) return OFFLINE;
            // If the server stops early, fewer bytes arrive and the JSON parse fails, which gives
            // offline.
            byte[] json = in.readNBytes(readVarInt(in));
            Map<String, Object> players = Json.obj(Json.parseObject(new String(json, StandardCharsets.UTF_8)), "players");
            if (players == null) return OFFLINE;
            // Missing counts read as 0, and the Long values are cast down to int.
            return new Result(true, (int) Json.num(players, "online", 0), (int) Json.num(players, "max", 0));
        } catch (Exception e) {
            return OFFLINE;
        }
    }

    // The protocol's VarInt: seven bits a byte, low bits first, the high bit set while more follow.
    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            // For 300 this writes 0xAC, then 0x02 after the shift.
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("the server closed the connection");
            // A fifth byte's bits beyond bit 31 shift out and are lost.
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IOException("VarInt too long");
    }
}
