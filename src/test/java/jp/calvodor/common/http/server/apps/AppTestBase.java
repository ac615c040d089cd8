/*
 * Shared set-up for the Robolectric tests: each test gets a new temporary folder as external
 * storage, the media store provider and a free port written to the settings, and every service is
 * shut down afterwards. Tests then write files, change settings, launch the app through
 * SimpleHttpServerHost and send raw HTTP/1.1 requests with send, whose replies are parsed into
 * Response objects.
 */
package jp.calvodor.common.http.server.apps;

import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.calvodor.common.http.server.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The set-up that the tests share: a device whose storage is a new folder, and an HTTP client. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	protected File root;
	protected int port;

	@Before
	public final void setUpDevice() throws IOException {
		root = folder.getRoot();
		SimpleHttpServerHost.device(root);
		// A port is picked per test, so tests do not depend on a fixed one or on each other's
		// sockets.
		port = freePort();
		setting(R.string.setting_port_number_key, port);
	}

	@After
	public final void tearDownDevice() {
		// Destroying the services closes the server, so the next test starts with no listener left
		// over.
		SimpleHttpServerHost.shutdown();
	}

	protected static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed on return so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Resolves a string resource id to the preference key that the app's settings use.
	 */
	protected static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void setting(int keyId, Object value) {
		SimpleHttpServerHost.setting(key(keyId), value);
	}

	/** Settings as the service builds them, with the media store under the given alias. */
	protected static ServerConfig config(String alias) {
		final ServerConfig config = new ServerConfig();
		config.contentProvider = alias;
		return config;
	}

	protected static ToggleButton toggle(SimpleHttpServerActivity activity) {
		return (ToggleButton) activity.findViewById(R.id.toggleService);
	}

	/** Launches the app and switches the server on, as a user does. */
	protected static SimpleHttpServerActivity start() {
		final SimpleHttpServerActivity activity = SimpleHttpServerHost.launch();
		toggle(activity).performClick();
		// The toggle only asks for the service; the host's step creates and starts it.
		SimpleHttpServerHost.step();
		return activity;
	}

	protected File file(String path, String content) throws IOException {
		final File file = new File(root, path);
		// Creates missing parent folders, so nested paths such as sub/index.html work.
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static final class Response {
		public int status;
		public final Map<String, String> headers = new HashMap<>();
		public String body;

		public String header(String name) {
			// Both the stored names and the lookup are lowercased, which makes header lookup
			// ignore case.
			return headers.get(name.toLowerCase());
		}
	}

	protected Response get(String path, String... headers) throws IOException {
		return send(port, "GET", path, null, headers);
	}

	/** One request on a connection of its own to 127.0.0.1. */
	protected static Response send(int port, String method, String path, String body,
			String... headers) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A hung server fails the read after ten seconds instead of blocking the test.
			socket.setSoTimeout(10000);
			final StringBuilder request = new StringBuilder(method + " " + path
					+ " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n");
			for (final String header : headers) {
				request.append(header).append("\r\n");
			}
			if (body != null) {
				// The length counts chars, which equals the UTF-8 byte count only for ASCII
				// bodies.
				request.append("Content-Length: ").append(body.length()).append("\r\n");
			}
			request.append("\r\n").append(body != null ? body : "");
			final OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			final InputStream in = socket.getInputStream();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			final String text = bytes.toString(StandardCharsets.UTF_8);
			// The head ends at the first blank line; a reply without one makes the substring below
			// throw.
			final int end = text.indexOf("\r\n\r\n");
			final String[] lines = text.substring(0, end).split("\r\n");
			final Response response = new Response();
			// The status is the second space-separated token of the status line.
			response.status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int n = 1; n < lines.length; n++) {
				// Each header is split at its first colon only, so values containing colons such
				// as dates stay whole.
				final int colon = lines[n].indexOf(':');
				response.headers.put(lines[n].substring(0, colon).toLowerCase(),
						lines[n].substring(colon + 1).trim());
			}
			response.body = text.substring(end + 4);
			return response;
		}
	}
}
