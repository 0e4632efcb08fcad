// Stand-in for the realm's Minecraft server, which is not rebuilt here: it only answers the
// server-list status exchange, on loopback, with the players online and the maximum that its
// command line gives. Start: java stubs/StatusServer.java PORT ONLINE MAX
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one loopback connection at a time, unlike a real server, which talks to many at once, and
 * keeps answering on it until the client closes or a read waits five seconds.
 */
public final class StatusServer {
    private StatusServer() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String status = "{\"version\":{\"name\":\"1.21.1\",\"protocol\":767},"
                + "\"players\":{\"online\":" + Integer.parseInt(args[1]) + ",\"max\":" + Integer.parseInt(args[2]) + "},"
                + "\"description\":{\"text\":\"Lorbefen stand-in server\"}}";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("status stand-in on 127.0.0.1:" + port);
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    answer(new DataInputStream(s.getInputStream()), s.getOutputStream(), status);
                } catch (IOException e) {
                    System.out.println("client dropped: " + e.getMessage());
                }
            }
        }
    }

    // Reads packets until the client closes: the handshake is read past, a status request gets
    // the JSON, and a ping (id 1) gets its payload back.
    private static void answer(DataInputStream in, OutputStream out, String status) throws IOException {
        while (true) {
            int length;
            try { length = readVarInt(in); } catch (IOException closed) { return; }
            byte[] body = in.readNBytes(length);
            int id = body.length > 0 ? body[0] : -1;
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            if (id == 0x00 && length == 1) {
                byte[] json = status.getBytes(StandardCharsets.UTF_8);
                writeVarInt(packet, 0x00);
                writeVarInt(packet, json.length);
                packet.write(json);
            } else if (id == 0x01) {
                packet.write(body);
            } else {
                // The handshake's next-state value is ignored, so unlike a real server this one
                // never switches to login.
                continue; // the handshake
            }
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            writeVarInt(framed, packet.size());
            packet.writeTo(framed);
            out.write(framed.toByteArray());
            out.flush();
        }
    }

    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IOException("VarInt too long");
    }
}
