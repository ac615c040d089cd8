/*
 * Guards requests with HTTP Digest authentication against one fixed username and password.
 * authenticate runs verifyCredentials on the request's Authorization header and, when that fails,
 * answers 401 with a fresh challenge from createChallenge. Each challenge records its nonce in
 * nonces. A response is accepted only if its nonce was recorded there and its nc value has not yet
 * been used with that nonce. The parsed header parameters sit in the params field between
 * parseParams and the getParam lookups, so both maps are fields shared by every call on an
 * instance.
 */
package jp.calvodor.common.http.server;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.calvodor.common.http.server.util.AccessLogger;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.HeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class DigestAuthenticator
{
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = DigestAuthenticator.class.getSimpleName();

    private final UsernamePasswordCredentials credentials;

    /** Each nonce that a challenge gave, with the request counts that came with it. */
    private final Map<String, Set<String>> nonces = new HashMap<String, Set<String>>();

    /**
     * Makes a nonce from the digest named SHA256 of the hex text of a SecureRandom long, Base64
     * encoded without padding or line breaks, and registers it with an empty count set. If no
     * digest of that name is available it returns null and registers nothing. The header asks for
     * MD5 and qop auth, the form that verifyCredentials computes.
     */
    private String createChallenge() {
        SecureRandom sr = new SecureRandom();
        sr.nextLong();
        MessageDigest md;
        String nonce = null;
        try {
            md = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        nonce = Base64.encodeToString(md.digest(Long.toHexString(sr.nextLong()).getBytes()), Base64.NO_PADDING|Base64.NO_WRAP);
        nonces.put(nonce, new HashSet<String>());

        return "Digest realm=\"Secret Zone\", nonce=\""
                + nonce
                + "\", algorithm=MD5, qop=\"auth\"";
    }

    public DigestAuthenticator(final UsernamePasswordCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Parameters of the Authorization header parsed last, replaced on each successful parse.
     * getParam lowercases the key it looks up, but parseParams stores names as sent, so only names
     * sent in lower case are found. A null map yields null for every key.
     */
    private Map<String, String> params;
    private String getParam(String key) {
        return params == null ? null : params.get(key.toLowerCase(Locale.ENGLISH));
    }

    private static final char[] HEX_DIGITS = new char[]{
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Turns a 16-byte MD5 digest into 32 lowercase hex characters, high nibble first; any other
     * length gives null. For the byte 0xA3 (-93 as a Java byte) the masks give 10 and 3, written
     * as "a3". Masking before the shift keeps the sign bits out of the index.
     */
    private static String toHex(final byte[] bytes) {

        if (bytes.length != 16) {
            return null;
        }
        char[] a = new char[32];
        for (int i = 0; i < 16; i++) {
            int idx = bytes[i] & 0x0F;
            int idy = (bytes[i] & 0xF0) >> 4;
            a[i * 2] = HEX_DIGITS[idy];
            a[i * 2 + 1] = HEX_DIGITS[idx];
        }
        return new String(a);
    }

    /**
     * Parses the {@link org.apache.http.HeaderElement}s of the given buffer into the parameter map.
     *
     * @param buffer the char array buffer to parse
     * @param pos the position to start parsing at
     */
    private void parseParams(final CharArrayBuffer buffer, final int pos) throws MalformedChallengeException {

        HeaderValueParser parser = BasicHeaderValueParser.DEFAULT;
        // parseElements splits the text after the scheme on commas into name=value elements and
        // unquotes the values, so username="u", nc=00000001 gives the entries username=u and
        // nc=00000001.
        HeaderElement[] elements = parser.parseElements(buffer, new ParserCursor(pos, buffer.length()));
        if (elements.length == 0) {
            throw new MalformedChallengeException("Authentication challenge is empty");
        }
        params = new HashMap<String, String>(elements.length);
        for (HeaderElement element : elements) {
            params.put(element.getName(), element.getValue());
        }
    }

    /**
     * Reads only the first Authorization header. It skips leading whitespace, and the scheme token
     * up to the next whitespace must equal Digest in any case; the rest goes to parseParams. The
     * expected response is MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 is the MD5 of
     * username:realm:password and HA2 the MD5 of method:uri. Every part comes from the client's
     * parameters except the stored password.
     */
    private boolean verifyCredentials(final HttpRequest httpRequest, final UsernamePasswordCredentials credentials) {

        Header[] authHeader = httpRequest.getHeaders("Authorization");

        if (authHeader.length <= 0) {
            return false;
        }

        String value = authHeader[0].getValue();
        try {
            if (value == null) {
                throw new MalformedChallengeException("Header value is null");
            }
            CharArrayBuffer buffer = new CharArrayBuffer(value.length());
            buffer.append(value);
            int pos = 0;
            while (pos < buffer.length() && HTTP.isWhitespace(buffer.charAt(pos))) {
                pos++;
            }
            int beginIndex = pos;
            while (pos < buffer.length() && !HTTP.isWhitespace(buffer.charAt(pos))) {
                pos++;
            }
            int endIndex = pos;
            String s = buffer.substring(beginIndex, endIndex);
            if (!s.equalsIgnoreCase("Digest")) {
                throw new MalformedChallengeException("Invalid scheme identifier: " + s);
            }
            this.parseParams(buffer, pos);

        } catch (MalformedChallengeException e) {
            e.printStackTrace();
            return false;

        }
        if (params == null) {
            params = new HashMap<String, String>();
        }

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return false;
        }

        String username = getParam("username");
        String clientResponse = getParam("response");
        String uri = getParam("uri");
        String realm = getParam("realm");
        String nonce = getParam("nonce");
        String cnonce = getParam("cnonce");
        String charset = getParam("charset");
        String nc = getParam("nc");
        String qop = getParam("qop");

        if (username == null || !username.equals(credentials.getUserName())) {
            return false;
        }

        // The charset parameter only affects how A1 becomes bytes; A2 and the final string are
        // always encoded as ASCII.
        if (charset == null) {
            charset = "ISO-8859-1";
        }

        String a1 = username + ":" + realm + ":" + credentials.getPassword();
        // digest() resets the MessageDigest, so the one instance can hash A1, A2 and the final
        // string in turn.
        String md5a1 = toHex(digester.digest(EncodingUtils.getBytes(a1, charset)));

        String a2 = httpRequest.getRequestLine().getMethod() + ":" + uri;
        Log.v("a2", "a2="+a2);
        String md5a2 = toHex(digester.digest(EncodingUtils.getAsciiBytes(a2)));
        String a2x = md5a1 + ":"
                + nonce + ":"
                + nc + ":"
                + cnonce + ":"
                + qop + ":"
                + md5a2;
        String serverResponse = toHex(digester.digest(EncodingUtils.getAsciiBytes(a2x)));
        // only a nonce given here, and each request count once with it
        final Set<String> counts = nonces.get(nonce);
        // Because && short-circuits, nc is added to the nonce's set only after the response has
        // matched, so a wrong response uses up no count. Example: the first request with
        // nc=00000001 passes and records that count. Sending the same nc again makes add return
        // false, and the request is refused.
        return serverResponse != null && serverResponse.equals(clientResponse)
                && counts != null && counts.add(nc);

    }

    /**
     * Synchronized, so calls on one instance do not overlap in the shared params and nonces maps.
     * On failure it sets 401, a WWW-Authenticate header carrying a newly registered nonce and a
     * small HTML body, and it logs the request itself. Callers only need to stop when it returns
     * false.
     */
    public final synchronized boolean authenticate(final HttpRequest httpRequest,
                                      final HttpResponse httpResponse,
                                      final HttpContext httpContext) throws UnsupportedEncodingException {

        if (!verifyCredentials(httpRequest, credentials)) {
			httpResponse.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
			httpResponse.setHeader("WWW-Authenticate", createChallenge());
            StringEntity body = new StringEntity("<html><body><h1>"
                    + "Authentication required"
                    + "</h1></body></html>", "UTF-8");
            body.setContentType("text/html; charset=UTF-8");
            httpResponse.setEntity(body);
            AccessLogger.logRequest(httpRequest, httpResponse, httpContext);
            return false;
        }

        return true;
    }
}
