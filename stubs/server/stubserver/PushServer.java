// A stand-in for the push server (the server that commands the app's machines), written for this
// project's runs and tests; JDK only. It listens on 127.0.0.1 and speaks one JSON object per line:
//   client -> server  {"user":"<account>","password":"<password>"}   (login, first line)
//   server -> client  {"ok":true}                                   ({"ok":false} for an empty user)
//   server -> client  {"title":"..","message":"..","uri":".."}      (one line per push)
// Any password is accepted. start() points the app's push client at it through the System
// property "outdoor.push" ("127.0.0.1:<port>"); send() delivers a push to every connection
// logged in with that account.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class PushServer {

	private final ServerSocket serverSocket;
	private final List<Connection> connections = new ArrayList<Connection>();
	private volatile boolean running = true;

	private class Connection {
		final Socket socket;
		final Writer writer;
		volatile String account;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		synchronized boolean write(String line) {
			try {
				writer.write(line + "\n");
				writer.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (connections) {
				connections.remove(this);
			}
		}
	}

	private PushServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	/** Starts the server (port 0 = a free port) and sets "outdoor.push" to its address. */
	public static PushServer start(int port) {
		try {
			final PushServer server = new PushServer(port);
			Thread accept = new Thread(new Runnable() {
				public void run() {
					server.acceptLoop();
				}
			}, "push-server-accept");
			accept.setDaemon(true);
			accept.start();
			System.setProperty("outdoor.push", server.address());
			return server;
		} catch (IOException e) {
			throw new RuntimeException("push server could not start", e);
		}
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	/** "127.0.0.1:<port>", the value put in "outdoor.push". */
	public String address() {
		return "127.0.0.1:" + port();
	}

	/** Sends a push to the account; false when no connection is logged in with it. */
	public boolean send(String account, String title, String message, String uri) {
		String line = "{\"title\":" + quote(title) + ",\"message\":" + quote(message)
				+ ",\"uri\":" + quote(uri) + "}";
		List<Connection> targets = new ArrayList<Connection>();
		synchronized (connections) {
			for (Connection c : connections) {
				if (account != null && account.equals(c.account)) {
					targets.add(c);
				}
			}
		}
		boolean sent = false;
		for (Connection c : targets) {
			if (c.write(line)) {
				sent = true;
			}
		}
		return sent;
	}

	/** Whether a connection is logged in with the account. */
	public boolean isOnline(String account) {
		synchronized (connections) {
			for (Connection c : connections) {
				if (account != null && account.equals(c.account)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Closes the server and every connection, and clears "outdoor.push" if it points here. */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		List<Connection> all;
		synchronized (connections) {
			all = new ArrayList<Connection>(connections);
		}
		for (Connection c : all) {
			c.close();
		}
		if (address().equals(System.getProperty("outdoor.push"))) {
			System.clearProperty("outdoor.push");
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "push-server-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	private void serve(Socket socket) {
		Connection c = null;
		try {
			c = new Connection(socket);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "UTF-8"));
			String login = reader.readLine();
			String user = login == null ? null : stringField(login, "user");
			if (user == null || user.length() == 0) {
				c.write("{\"ok\":false}");
				socket.close();
				return;
			}
			c.account = user;
			synchronized (connections) {
				connections.add(c);
			}
			c.write("{\"ok\":true}");
			// The client sends nothing more; reading only notices when it goes away.
			while (reader.readLine() != null) {
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			if (c != null) {
				c.close();
			} else {
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}

	private static String quote(String s) {
		if (s == null) {
			s = "";
		}
		StringBuilder b = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (ch < 0x20) {
					b.append(String.format("\\u%04x", (int) ch));
				} else {
					b.append(ch);
				}
			}
		}
		return b.append('"').toString();
	}

	/** The string value of "name" in a flat JSON object line, or null. */
	private static String stringField(String json, String name) {
		String key = "\"" + name + "\"";
		int i = json.indexOf(key);
		if (i < 0) {
			return null;
		}
		i = json.indexOf(':', i + key.length());
		if (i < 0) {
			return null;
		}
		i++;
		while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
			i++;
		}
		if (i >= json.length() || json.charAt(i) != '"') {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (i++; i < json.length(); i++) {
			char ch = json.charAt(i);
			if (ch == '"') {
				return b.toString();
			}
			if (ch == '\\' && i + 1 < json.length()) {
				char e = json.charAt(++i);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u':
					if (i + 4 < json.length()) {
						b.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
						i += 4;
					}
					break;
				default: b.append(e);
				}
			} else {
				b.append(ch);
			}
		}
		return null;
	}
}
