/*
 * Unit tests for the server's building blocks, each called directly without a running server:
 * byte-range arithmetic, media-store path parsing, the access-log line format and the digest
 * authenticator's refusals. The log test reaches a private static date format by reflection and
 * shifts its zone for one call. The RequestPath test builds a MediaStoreRequestHandler from the
 * shared config helper.
 */
package jp.calvodor.common.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jp.calvodor.common.http.server.apps.AppTestBase;
import jp.calvodor.common.http.server.util.AccessLogger;
import jp.calvodor.common.http.server.util.ByteRange;
import jp.calvodor.common.http.server.util.LogBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

/** The rules that the server's jobs rest on. */
public class RulesTest extends AppTestBase {

	/**
	 * ByteRange.parse sees only the header, so the whole length is set afterwards; the open end of
	 * "bytes=3-" can only be filled in once it is known.
	 */
	private static ByteRange range(String header, long total) {
		final ByteRange range = ByteRange.parse(header);
		range.totalLength = total;
		return range;
	}

	@Test
	public void byteRangeGivesLengthAndContentRange() {
		assertEquals(4, range("bytes=2-5", 10).getLength());
		assertEquals("bytes 2-5/10", range("bytes=2-5", 10).toContentRange());
		// The open end becomes the last byte, total minus one: 3 to 9 of 10, so the length is 9 -
		// 3 + 1 = 7.
		assertEquals(7, range("bytes=3-", 10).getLength());
		assertEquals("bytes 3-9/10", range("bytes=3-", 10).toContentRange());
		assertEquals(1, range("bytes=0-0", 10).getLength());
		assertEquals("bytes 0-0/10", range("bytes=0-0", 10).toContentRange());
		// A unit other than bytes gives no Content-Range at all.
		assertNull(range("items=0-1", 10).toContentRange());
	}

	@Test
	public void requestPathTakesAliasVolumeTypeAndIdOnly() {
		final MediaStoreRequestHandler handler = new MediaStoreRequestHandler(null, config("m"));
		for (final String path : new String[] { "/m/", "/m/external/", "/m/internal/audio",
				"/m/external/image/5/" }) {
			assertTrue(path, new RequestPath(handler, path).valid);
		}
		// The doubled slash adds no empty segment: the values stay m, external, image and 5.
		assertEquals(4, new RequestPath(handler, "/m//external/image/5/").values.length);
		// Refused in turn: no path, no alias, another alias, an unknown volume, and types outside
		// the accepted set under each volume.
		for (final String path : new String[] { null, "/", "/x/external/", "/m/elsewhere/",
				"/m/external/pictures/", "/m/internal/photo/1/" }) {
			assertFalse(path, new RequestPath(handler, path).valid);
		}
	}

	@Test
	public void accessLogLineHasTheCombinedFormatWithHoursFrom00() throws Exception {
		final Field field = AccessLogger.class.getDeclaredField("dateFormat");
		field.setAccessible(true);
		final SimpleDateFormat format = (SimpleDateFormat) field.get(null);
		final TimeZone zone = format.getTimeZone();
		// a zone where it is now the hour after midnight
		final int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
		format.setTimeZone(TimeZone.getTimeZone(String.format("GMT+%02d:00", (24 - hour) % 24)));
		final BasicHttpRequest request = new BasicHttpRequest("GET", "/a.txt", HttpVersion.HTTP_1_1);
		request.addHeader("Referer", "http://127.0.0.1/");
		request.addHeader("User-Agent", "agent/1");
		final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 206, "Partial");
		response.setEntity(new StringEntity("abc"));
		final HttpContext context = new BasicContext();
		context.setAttribute("remote_address", InetAddress.getByName("127.0.0.1"));
		try {
			AccessLogger.logRequest(request, response, context);
		} finally {
			// The format is static and shared, so its zone is put back even when logging throws.
			format.setTimeZone(zone);
		}
		final String[] lines = LogBuffer.getInstance().getText().split("\n");
		// The hour field must read 00, so a format that counts hours from 1 to 24 would fail here.
		// The 3 is the length of the "abc" entity.
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("127\\.0\\.0\\.1 - - "
				+ "\\[\\d\\d/[A-Z][a-z]{2}/\\d{4}:00:\\d\\d:\\d\\d \\+\\d{4}\\] "
				+ "\"GET /a.txt HTTP/1.1\" 206 3 \"http://127.0.0.1/\" \"agent/1\""));
	}

	@Test
	public void digestCheckRefusesMissingHeaderOtherSchemeAndOtherUser() throws Exception {
		final DigestAuthenticator authenticator =
				new DigestAuthenticator(new UsernamePasswordCredentials("user", "pass"));
		// Each case, whether no header, the Basic scheme or a Digest answer for another user, must
		// be refused with a 401 carrying a fresh Digest challenge.
		for (final String authorization : new String[] { null, "Basic dXNlcjpwYXNz",
				"Digest username=\"other\", realm=\"Secret Zone\", nonce=\"n\", uri=\"/a.txt\", "
						+ "qop=auth, nc=00000001, cnonce=\"c\", response=\"0\"" }) {
			final BasicHttpRequest request = new BasicHttpRequest("GET", "/a.txt");
			if (authorization != null) {
				request.addHeader("Authorization", authorization);
			}
			final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
			assertFalse(authenticator.authenticate(request, response, new BasicContext()));
			assertEquals(401, response.getStatusLine().getStatusCode());
			assertTrue(response.getFirstHeader("WWW-Authenticate").getValue().startsWith("Digest "));
		}
	}
}
