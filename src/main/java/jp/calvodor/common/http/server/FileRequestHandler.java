/*
 * Serves files and directory listings from the configured document root over HTTP. handle accepts
 * GET, HEAD and POST, checks digest authentication when enabled, drains any request body, decodes
 * the URI and maps it under documentRoot. Paths with a .. segment get 403, missing files 404 and
 * unreadable ones 403. Directories get index.html or a generated listing, and files go through
 * serveFile, which honours If-Modified-Since and a Range header. Each request that reaches the end
 * of handle is passed to the access log.
 */
package jp.calvodor.common.http.server;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.calvodor.common.http.server.apps.ServerConfig;
import jp.calvodor.common.http.server.html.HtmlBuilder;
import jp.calvodor.common.http.server.util.AccessLogger;
import jp.calvodor.common.http.server.util.ByteRange;
import jp.calvodor.common.http.server.util.ErrorPageBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class FileRequestHandler
    implements HttpRequestHandler
{
    private static final String TAG = FileRequestHandler.class.getSimpleName();

    private final ServerConfig config;

    public FileRequestHandler(final ServerConfig config) {
        this.config = config;
    }

    /**
     * Strips documentRoot and the separator after it from the path. With documentRoot /sdcard/www,
     * the file /sdcard/www/a/b.txt gives a/b.txt. The root itself is shorter than the root plus
     * one character, so it gives ".".
     */
    private String getRelativePath(final File file) {
        String relativePath;
        if (file.getPath().length() < this.config.documentRoot.length() + 1) {
            relativePath = ".";
        } else {
            relativePath = file.getPath().substring(this.config.documentRoot.length() + 1);
        }
        return relativePath;
    }

    /**
     * Answers 304 with no body when the If-Modified-Since date is not older than the file.
     * Otherwise it answers 200 with the whole file, or 206 with the range from the first Range
     * header. Last-Modified is set in every case.
     */
    private static void serveFile(final HttpRequest httpRequest, final HttpResponse httpResponse,
                                  final File file) throws IOException {
        boolean isModified = true;

        Header[] ifModifiedHeaders = httpRequest.getHeaders("If-Modified-Since");

        if (ifModifiedHeaders != null && ifModifiedHeaders.length > 0) {
            try {
                // A date that does not parse with this pattern leaves isModified true, so the full
                // file is sent.
                Date ifModifiedSinceDate = new Date(DateUtils.parseDate(ifModifiedHeaders[0].getValue(),
                               new String[] {"EEE, dd MMM yyyy HH:mm:ss zzz" }).getTime());

                // HTTP dates have whole seconds
                if (ifModifiedSinceDate.getTime() >= file.lastModified() / 1000 * 1000) {
                    // Example: a file time of 5750 ms is compared as 5000, so a header naming
                    // second 5 counts as unmodified.
                    isModified = false;
                }
            } catch (DateParseException e) {
                // ignore
            }

        }
        Header[] rangeHeaders = httpRequest.getHeaders("Range");
        InputStream inputStream;

        inputStream = new FileInputStream(file);
        // The extension is whatever follows the last dot in the whole path. With no dot,
        // lastIndexOf gives -1 and the full path is looked up. Unknown types fall back to
        // application/octet-stream.
        int pos = file.getPath().lastIndexOf(".");
        String fileExt = file.getPath().substring(pos+1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        long length = file.length();

        if (!isModified) {
            httpResponse.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
            // The stream opened above is closed here because no entity takes it over.
            inputStream.close();
        } else {

            if (rangeHeaders.length > 0) {
                httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);

                ByteRange byteRange = ByteRange.parse(rangeHeaders[0].getValue());
                // totalLength is filled from the file size before the Content-Range header and the
                // body length are taken from the range.
                byteRange.totalLength = file.length();

                if (byteRange.start > 0) {
                    // Skipping moves the stream to the first requested byte, so the entity's
                    // length counts from there.
                    inputStream.skip(byteRange.start);
                }
                httpResponse.addHeader("Content-Range", byteRange.toContentRange());
                length = byteRange.getLength();
            } else {
                httpResponse.setStatusCode(HttpStatus.SC_OK);

            }
            InputStreamEntity body = new InputStreamEntity(inputStream, length);
            body.setContentType(mimeType);
            httpResponse.setEntity(body);
        }
        httpResponse.addHeader("Last-Modified", DateUtils.formatDate(new Date(file.lastModified()),
                "EEE, dd MMM yyyy HH:mm:ss zzz"));
    }

    private void serveDirectoryListing(final HttpResponse httpResponse, final File dir)
            throws UnsupportedEncodingException {
        httpResponse.setStatusCode(HttpStatus.SC_OK);
        StringEntity body = new StringEntity(buildDirectoryListing(dir), "UTF-8");
        body.setContentType("text/html; charset=UTF-8");
        httpResponse.setEntity(body);
    }

    /**
     * Returns the text "Error" if the builder cannot be created or rendered. Otherwise the page
     * holds a .. link except at the root, and a link into the content provider area at the root
     * when that is enabled. It then lists each entry sorted by path, with a slash added to
     * directory names.
     */
    private String buildDirectoryListing(final File dir) {

        File[] files = dir.listFiles();

        String page = "Error";

        HtmlBuilder hb;
        try {
            hb = new HtmlBuilder();
        } catch (ParserConfigurationException e) {
            return page;
        }

		hb.addHeading("Directory Index");

        if (!dir.getPath().equals(this.config.documentRoot)) {
            hb.addLink(URLEncoder.encode(getRelativePath(dir.getParentFile())), "..");
            hb.addLineBreak();
        }

        if (this.config.useContentProvider) {
          if (dir.getPath().equals(this.config.documentRoot)) {
            hb.addLink("/"+this.config.contentProvider+"/", this.config.contentProvider+"/");
            hb.addLineBreak();
          }
        }

        Arrays.sort(files);
        for (File file: files) {
            // URLEncoder encodes the slashes of the relative path as %2F, so a/b becomes a%2Fb;
            // handle turns it back into a/b with URLDecoder.
            String link = URLEncoder.encode(getRelativePath(file));
            String name = file.getName();
            if (file.isDirectory()) {
                name = name + "/";
            }
            hb.addLink(link, name);
            hb.addLineBreak();
        }

        try {
            page = hb.toHtml();
        } catch (TransformerException e) {
            // keep the error page
        }

        return page;
    }

    public void handle(HttpRequest httpRequest, HttpResponse httpResponse,
                       HttpContext httpContext) throws HttpException, IOException {

        // The method is compared upper-cased, so get is accepted like GET.
        String method = httpRequest.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }

        // 認証チェック
        if (config.useDigestAuth) {
            // authenticate has already set the 401 response, challenge and body and logged the
            // request, so handle returns without logging again.
            if (!this.config.digestAuth.authenticate(httpRequest, httpResponse, httpContext)) {
                httpResponse.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                return;
            }
        }

        String uri = httpRequest.getRequestLine().getUri();

        if (httpRequest instanceof HttpEntityEnclosingRequest) {
            // The body is read in full and then discarded; nothing in this handler uses it.
            HttpEntity entityBody = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
            // reads the body off the connection
            EntityUtils.toByteArray(entityBody);
        }

        // URLDecoder also turns + into a space, so /my+file.txt names the file "my file.txt".
        final String path = URLDecoder.decode(uri, "UTF-8");
        // one path string, which File normalizes: the root is then documentRoot itself
        final File file = new File(this.config.documentRoot + path);

        // reject paths with parent directory segments
        boolean outsideRoot = false;
        // The check runs on the decoded path, so %2E%2E arrives here as .. and is refused; /a/../b
        // splits into "", a, .., b. It comes before the existence test, so such paths get 403 even
        // when no such file exists.
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                outsideRoot = true;
            }
        }

        StringEntity body;
        if (outsideRoot) {
            httpResponse.setStatusCode(HttpStatus.SC_FORBIDDEN);
            body = new StringEntity(ErrorPageBuilder.build("Access denied"), "UTF-8");
            body.setContentType("text/html; charset=UTF-8");
            httpResponse.setEntity(body);
        } else if (!file.exists()) {
            httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
            body = new StringEntity(
                    ErrorPageBuilder.build("File " + getRelativePath(file) + " not found"), "UTF-8");
            body.setContentType("text/html; charset=UTF-8");
            httpResponse.setEntity(body);
        } else if (!file.canRead()) {
            httpResponse.setStatusCode(HttpStatus.SC_FORBIDDEN);
            body = new StringEntity(ErrorPageBuilder.build("Access denied"), "UTF-8");
            body.setContentType("text/html; charset=UTF-8");
            httpResponse.setEntity(body);
        } else if (file.isDirectory()) {
            if (this.config.useIndexHtml) {
                File indexFile = new File(file, "index.html");
                if (indexFile.exists() && indexFile.isFile()) {
                    serveFile(httpRequest, httpResponse, indexFile);
                } else {
                    serveDirectoryListing(httpResponse, file);
                }
            } else {
                serveDirectoryListing(httpResponse, file);
            }

        } else {
            serveFile(httpRequest, httpResponse, file);
        }
        AccessLogger.logRequest(httpRequest, httpResponse, httpContext);
    }

}
