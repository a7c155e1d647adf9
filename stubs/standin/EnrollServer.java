/*
 * Stand-in for the enrollment server (not part of the app): a small HTTP server on the loopback
 * address. It reads the form that the app posts to /enroll and answers from it: a <failure> that
 * asks for the required value while it is missing or wrong (echoing the other values as <hidden>),
 * otherwise a <success> that delivers every file of the given folder inline as Base64, e.g. a
 * config.xml that names the plugins and a listen port.
 *
 *   java -cp target/classes standin.EnrollServer <port> <folder> <name>=<value>
 *   e.g. java -cp target/classes standin.EnrollServer 8000 stubs/standin/enroll group=sales
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnrollServer implements HttpHandler {

    private final File folder;
    private final String name;
    private final String value;
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free port. */
    public EnrollServer(int port, File folder, String name, String value) throws IOException {
        this.folder = folder;
        this.name = name;
        this.value = value;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/enroll", this);
        server.start();
    }

    /** The address the app is given: host:port. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0) form.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
        }
        StringBuilder reply = new StringBuilder();
        String given = form.get(name);
        if (!value.equals(given)) {
            String error = (given == null || given.isEmpty()) ? "" : "The " + name + " is wrong.";
            reply.append("<failure error=\"").append(escape(error)).append("\">");
            reply.append("<prompt name=\"").append(escape(name)).append("\" type=\"text\" label=\"").append(escape(name)).append("\" value=\"\"/>");
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (!entry.getKey().equals(name)) reply.append("<hidden name=\"").append(escape(entry.getKey())).append("\" value=\"").append(escape(entry.getValue())).append("\"/>");
            }
            reply.append("</failure>");
        } else {
            reply.append("<success>");
            addFiles(reply, folder, "");
            reply.append("</success>");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void addFiles(StringBuilder reply, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addFiles(reply, file, prefix + file.getName() + "/");
            } else {
                reply.append("<file name=\"").append(escape(prefix + file.getName())).append("\">");
                reply.append(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))).append("</file>");
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3 || args[2].indexOf('=') <= 0) {
            System.err.println("usage: EnrollServer <port> <folder> <name>=<value>");
            System.exit(2);
        }
        int pos = args[2].indexOf('=');
        EnrollServer server = new EnrollServer(Integer.parseInt(args[0]), new File(args[1]), args[2].substring(0, pos), args[2].substring(pos + 1));
        System.out.println("Enrollment server at " + server.getAddress() + "/enroll");
    }
}
