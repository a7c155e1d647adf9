/*
 * Stand-in for the library web server (not part of the app): a small HTTP server on the loopback
 * address that serves the files of a given folder, i.e. the library manifest, its icons and the
 * item files. GET only. It honours "Range: bytes=N-" and "bytes=N-M" (206 with Content-Range, 416
 * when the range starts past the end). An optional pause between 8 KiB blocks makes downloads slow
 * enough to be watched.
 *
 *   java -cp target/classes standin.FileServer <port> <folder> [<pause ms>]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileServer implements HttpHandler {

    private final File folder;
    private final int pause;
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free port. pause is in ms per 8 KiB block. */
    public FileServer(int port, File folder, int pause) throws IOException {
        this.folder = folder;
        this.pause = pause;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The URL of a file in the folder, e.g. getUrl("manifest.xml"). */
    public String getUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService)server.getExecutor()).shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                    || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean partial = range != null && range.startsWith("bytes=");
            if (partial) {
                // Only a single range is read: a suffix range such as bytes=-500 or a list such as
                // bytes=0-9,20-29 fails to parse and gets 400, whereas HTTP defines the first as
                // the last 500 bytes and lets a server answer the second.
                String[] bounds = range.substring(6).split("-", 2);
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && bounds[1].trim().length() > 0) end = Math.min(end, Long.parseLong(bounds[1].trim()));
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = end - start + 1;
            // a zero-length body is sent as -1 (no body), which HttpServer needs
            exchange.sendResponseHeaders(partial ? 206 : 200, count > 0 ? count : -1);
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                OutputStream out = exchange.getResponseBody();
                byte[] block = new byte[8192];
                while (count > 0) {
                    int n = in.read(block, 0, (int)Math.min(block.length, count));
                    out.write(block, 0, n);
                    out.flush();
                    count -= n;
                    if (pause > 0 && count > 0) Thread.sleep(pause);
                }
            }
        } catch (NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
        } catch (InterruptedException e) {
            // stopped while sending: the client sees a short body
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        FileServer server = new FileServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Serving " + args[1] + " at " + server.getUrl(""));
    }
}
