/*
 * Sends every request through one shared HTTP client and turns any failure into an IOException
 * whose message names the address: a refused connection, a time-out, an interruption or a status
 * outside 2xx. bytes and text read a small body whole, while download streams a large one to disk
 * and reports progress.
 */
package lorbefen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.LongConsumer;

/** Plain HTTP GETs for the pack list, its signature and the mods. */
public final class Net {

    // HTTP/1.1 keeps plain static hosts happy; redirects are followed, as a moved file often is.
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private Net() {}

    public static byte[] bytes(String url) throws IOException {
        // The try block closes the stream even when reading fails part way.
        try (InputStream in = open(url, Duration.ofSeconds(30))) {
            return in.readAllBytes();
        }
    }

    public static String text(String url) throws IOException {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    /** Streams into target, telling progress the bytes received so far. */
    public static void download(String url, Path target, LongConsumer progress) throws IOException {
        // A mod can be large, so the time-out is long; the connect time-out still catches a dead host.
        try (InputStream in = open(url, Duration.ofMinutes(10));
             OutputStream out = Files.newOutputStream(target)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            // Progress gets the running total after each chunk, for example 65536, 131072, then
            // 150000 for a 150000-byte file read in full buffers.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                progress.accept(done);
            }
        }
    }

    private static InputStream open(String url, Duration timeout) throws IOException {
        // URI.create throws an unchecked IllegalArgumentException for a malformed address, not an
        // IOException.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
        HttpResponse<InputStream> res;
        try {
            res = CLIENT.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            // The client's own messages can be empty (a refused connection has none).
            throw new IOException((e instanceof HttpTimeoutException ? "no answer in time from " : "could not reach ")
                    + url, e);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the calling thread still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while fetching " + url, e);
        }
        // Any 2xx passes, 204 as well as 200; a 404 gives the message "HTTP 404 from" followed by
        // the address.
        if (res.statusCode() / 100 != 2) {
            // The unread body is closed so that its connection is released before the exception is
            // thrown.
            res.body().close();
            throw new IOException("HTTP " + res.statusCode() + " from " + url);
        }
        // The caller owns the open stream and must close it, as both callers here do with try
        // blocks.
        return res.body();
    }
}
