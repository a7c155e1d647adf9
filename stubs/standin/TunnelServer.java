/*
 * Stand-in for the tunnel server, the outside server the agent's TunnelClient connects out to.
 * It listens on a loopback port, takes the agent's tunnel connections and the client info line
 * each one starts with, sends an HTTP request down a connection and returns the answer the agent
 * writes back before it closes the connection.
 *
 * Usage: java standin.TunnelServer <port> <path> [<SOAPAction>]
 * Without a SOAPAction it sends "GET <path>"; with one it POSTs standard input as the SOAP body.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TunnelServer implements Closeable {

	private final ServerSocket server;

	/** The agent's connection accepted last, waiting for a request. */
	private Socket connection;

	/** Listens on 127.0.0.1 at the port (0 for any free port). */
	public TunnelServer(int port) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Waits up to timeoutMillis for the agent's next connection and returns its client info line. */
	public String accept(int timeoutMillis) throws IOException {
		server.setSoTimeout(timeoutMillis);
		Socket s = server.accept();
		s.setSoTimeout(timeoutMillis);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) throw new IOException("connection closed before the client info line");
			if (b != '\r') line.write(b);
		}
		connection = s;
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Sends a request down the connection accepted last and returns the answer, read until the agent closes. */
	public String send(String request) throws IOException {
		try (Socket s = connection) {
			connection = null;
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Builds a SOAP 1.1 POST of the body to the path. */
	public static String soap(String path, String action, String body) {
		int length = body.getBytes(StandardCharsets.UTF_8).length;
		return "POST " + path + " HTTP/1.0\r\nSOAPAction: \"" + action + "\"\r\n"
				+ "Content-Type: text/xml; charset=utf-8\r\nContent-Length: " + length + "\r\n\r\n" + body;
	}

	/** Stops listening and drops the waiting connection. */
	@Override
	public void close() throws IOException {
		if (connection != null) connection.close();
		server.close();
	}

	public static void main(String[] args) throws IOException {
		try (TunnelServer tunnel = new TunnelServer(Integer.parseInt(args[0]))) {
			System.out.println("Listening on 127.0.0.1:" + tunnel.getPort());
			System.out.println("Client info: " + tunnel.accept(0));
			String request = args.length > 2
					? soap(args[1], args[2], new String(System.in.readAllBytes(), StandardCharsets.UTF_8))
					: "GET " + args[1] + " HTTP/1.0\r\n\r\n";
			System.out.print(tunnel.send(request));
		}
	}
}
