/*
 * End-to-end tests that write files under the temporary device storage, switch the server on
 * through the main screen's toggle and talk to it over raw sockets via the shared send helper.
 * They cover method handling, byte ranges, If-Modified-Since, folder listings, path refusals,
 * digest login and the media-store tree. Settings must be written before start(), since the
 * service reads them when it starts; the folder test shows this by shutting down and restarting
 * after changing settings.
 */
package jp.calvodor.common.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.calvodor.common.http.server.apps.AppTestBase;
import jp.calvodor.common.http.server.apps.SimpleHttpServerHost;

import org.junit.Test;

/** The HTTP server, started through the main screen's toggle. */
public class ServerTest extends AppTestBase {

	@Test
	public void fileIsServedToGetHeadAndPostAndOtherMethodsGet501() throws Exception {
		file("a.txt", "hello world");
		start();
		final Response got = get("/a.txt");
		assertEquals(200, got.status);
		assertEquals("hello world", got.body);
		assertEquals("text/plain", got.header("Content-Type"));
		assertEquals("11", got.header("Content-Length"));
		assertTrue(got.header("Last-Modified").endsWith(" GMT"));
		assertEquals("SimpleHttpServer/1.1", got.header("Server"));
		// HEAD must report the same Content-Length as GET.
		final Response head = send(port, "HEAD", "/a.txt", null);
		assertEquals(200, head.status);
		assertEquals("11", head.header("Content-Length"));
		// POST is served like GET, but any other method, PUT included, gets 501.
		assertEquals("hello world", send(port, "POST", "/a.txt", "x=1").body);
		assertEquals(501, send(port, "PUT", "/a.txt", "x=1").status);
		file("data.unknownext", "?");
		assertEquals("application/octet-stream", get("/data.unknownext").header("Content-Type"));
	}

	@Test
	public void rangeGivesPartialContent() throws Exception {
		file("digits.txt", "0123456789");
		start();
		final Response part = get("/digits.txt", "Range: bytes=2-5");
		assertEquals(206, part.status);
		assertEquals("bytes 2-5/10", part.header("Content-Range"));
		assertEquals("2345", part.body);
		final Response rest = get("/digits.txt", "Range: bytes=3-");
		assertEquals("bytes 3-9/10", rest.header("Content-Range"));
		assertEquals("3456789", rest.body);
	}

	@Test
	public void ifModifiedSinceGivesNotModifiedUnlessTheFileIsNewer() throws Exception {
		// The file time carries 500 ms past a whole second while Last-Modified has whole seconds
		// only, so the server must compare at second precision for the echoed value to give 304.
		file("a.txt", "hello").setLastModified(1700000000500L);
		start();
		final String lastModified = get("/a.txt").header("Last-Modified");
		final Response same = get("/a.txt", "If-Modified-Since: " + lastModified);
		assertEquals(304, same.status);
		assertEquals("", same.body);
		// A date older than the file gives the full 200 response.
		assertEquals(200, get("/a.txt", "If-Modified-Since: Mon, 01 Jan 2001 00:00:00 GMT").status);
	}

	@Test
	public void folderListsItsEntriesOrServesItsIndexHtml() throws Exception {
		file("a.txt", "a");
		file("sub/index.html", "sub index");
		setting(R.string.setting_use_content_provider, true);
		start();
		final String top = get("/").body;
		assertTrue(top.contains(">a.txt</a>"));
		assertTrue(top.contains(">sub/</a>"));
		// With the media store on, the root listing links to /media/ and, being the top, has no
		// parent link.
		assertTrue(top.contains("href=\"/media/\""));
		assertFalse(top.contains(">..</a>"));
		file("a+b 50%.txt", "plus");
		// The href is read from the listing and sent back as is, so the server must decode
		// whatever form it writes the plus, space and percent sign in.
		final Matcher link = Pattern.compile("href=\"([^\"]*)\">a\\+b 50%.txt<").matcher(get("/").body);
		assertTrue(link.find());
		assertEquals("plus", get("/" + link.group(1)).body);
		final String sub = get("/sub").body;
		assertTrue(sub.contains(">..</a>"));
		assertTrue(sub.contains(">index.html</a>"));

		// Settings are read at start, so the server is stopped and restarted; a fresh port keeps
		// the second start from depending on the first socket having let go of its own.
		SimpleHttpServerHost.shutdown();
		port = freePort();
		setting(R.string.setting_port_number_key, port);
		setting(R.string.setting_use_index_html, true);
		start();
		assertEquals("sub index", get("/sub").body);
	}

	@Test
	public void missingFileIsNotFoundAndParentSegmentIsForbidden() throws Exception {
		file("sub/a.txt", "a");
		start();
		final Response missing = get("/nope.txt");
		assertEquals(404, missing.status);
		assertTrue(missing.body.contains("<h1>File nope.txt not found</h1>"));
		// The path resolves inside the root, yet any ".." segment is refused outright; the raw
		// socket client sends it without normalizing.
		final Response outside = get("/sub/../sub/a.txt");
		assertEquals(403, outside.status);
		assertTrue(outside.body.contains("<h1>Access denied</h1>"));
	}

	/**
	 * BigInteger drops leading zero digits, so %032x pads the hex back to the full 32 characters
	 * of an MD5 digest.
	 */
	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))));
	}

	/** The answer to a digest challenge, as RFC 2617 clients compute it with qop=auth. */
	private static String answer(String challenge, String user, String password, String uri)
			throws Exception {
		final Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(challenge);
		final Matcher nonce = Pattern.compile("nonce=\"([^\"]*)\"").matcher(challenge);
		assertTrue(realm.find() && nonce.find());
		// HA1 is md5(user:realm:password) and HA2 is md5(GET:uri); the answer is md5 of HA1,
		// nonce, count 00000001, the fixed cnonce, auth and HA2, joined by colons.
		final String response = md5(md5(user + ":" + realm.group(1) + ":" + password) + ":"
				+ nonce.group(1) + ":00000001:0a4f113b:auth:" + md5("GET:" + uri));
		return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm.group(1)
				+ "\", nonce=\"" + nonce.group(1) + "\", uri=\"" + uri
				+ "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", response=\"" + response + "\"";
	}

	@Test
	public void digestLoginLetsTheRightPasswordIn() throws Exception {
		file("a.txt", "secret file");
		setting(R.string.setting_use_digest_auth, true);
		setting(R.string.setting_digest_username_key, "user");
		setting(R.string.setting_digest_password_key, "pass");
		start();
		final Response refused = get("/a.txt");
		assertEquals(401, refused.status);
		final String challenge = refused.header("WWW-Authenticate");
		assertTrue(challenge.matches("Digest realm=\"[^\"]+\", nonce=\"[^\"]+\", algorithm=MD5, qop=\"auth\""));
		final String login = answer(challenge, "user", "pass", "/a.txt");
		assertEquals("secret file", get("/a.txt", login).body);
		// The very same header sent again is refused, so a nonce with this count is good for one
		// request only.
		assertEquals(401, get("/a.txt", login).status);
		assertEquals(401, get("/a.txt", answer(challenge, "user", "wrong", "/a.txt")).status);
	}

	@Test
	public void mediaStoreListsVolumesTypesAndEntriesAndServesThem() throws Exception {
		file("pic.png", "PNGDATA");
		file("song.mp3", "ID3");
		file("notes.txt", "notes");
		setting(R.string.setting_use_content_provider, true);
		start();
		final String volumes = get("/media/").body;
		assertTrue(volumes.contains(">internal</a>") && volumes.contains(">external</a>"));
		final String types = get("/media/external/").body;
		for (final String type : new String[] { "file", "video", "image", "audio" }) {
			assertTrue(types.contains("href=\"/media/external/" + type + "\""));
		}
		final String images = get("/media/external/image").body;
		// Each type lists only its own kind: the mp3 is not an image, and the file type shows
		// notes.txt but not the png.
		assertFalse(images.contains("song.mp3"));
		final String files = get("/media/external/file").body;
		assertTrue(files.contains(">notes.txt</a>") && !files.contains("pic.png"));
		final Matcher link = Pattern.compile("href=\"([^\"]*)\">pic.png<").matcher(images);
		assertTrue(link.find());
		final Response picture = get(link.group(1));
		assertEquals("PNGDATA", picture.body);
		assertEquals("image/png", picture.header("Content-Type"));
		// Ranges apply to media-store entries as to plain files: bytes 1 to 3 of PNGDATA are NGD.
		final Response part = get(link.group(1), "Range: bytes=1-3");
		assertEquals(206, part.status);
		assertEquals("NGD", part.body);
		assertEquals(404, get("/media/elsewhere/").status);
	}
}
