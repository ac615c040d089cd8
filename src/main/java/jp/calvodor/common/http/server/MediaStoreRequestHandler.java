/*
 * Exposes the Android MediaStore as browsable HTML pages and streamable items. handle accepts only
 * GET, checks digest authentication when enabled, decodes the URI and splits it with RequestPath.
 * The number of path values picks the response. Fewer than two lists the storage volumes, two
 * lists the media types for the volume in values[1], three lists entries of type values[2], and
 * four streams the item whose id is values[3]. Each listing is an HtmlBuilder page whose links
 * follow this layout, so following them walks down the levels. A path RequestPath marks invalid,
 * or one with more than four values, gets 404.
 */
package jp.calvodor.common.http.server;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import jp.calvodor.common.http.server.apps.ServerConfig;
import jp.calvodor.common.http.server.html.HtmlBuilder;
import jp.calvodor.common.http.server.util.AccessLogger;
import jp.calvodor.common.http.server.util.ByteRange;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class MediaStoreRequestHandler
    implements HttpRequestHandler {

    static final String TAG = MediaStoreRequestHandler.class.getSimpleName();


    /**
     * Volume names offered on the root page. For video, image and audio, getMediaUri treats
     * "external" specially and every other name as internal.
     */
    static final String[] STORAGE_VOLUMES = new String[] {
        "internal",
        "external"
    };

    /**
     * Media types offered for each volume; getMediaUri and listMediaDirectory match these same
     * names.
     */
    static final String[] MEDIA_TYPES = new String[] {
            "file",
            "video",
            "image",
            "audio"
    };

    final ServerConfig config;

    private final Context context;

    public MediaStoreRequestHandler(final Context context, final ServerConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Returns the SIZE column of the single row behind the URI, or -1 when the query yields zero
     * rows or several. The finally block closes the cursor on both paths.
     */
    private long queryFileSize(final Uri uri) {

        final Cursor cur = this.context.getContentResolver().query(uri,
                 new String[] { MediaStore.MediaColumns.SIZE }, null, null, null);
        try {
            if (cur.getCount() != 1) {
                return -1;
            }
            cur.moveToFirst();
            return cur.getLong(0);

        } finally {
            cur.close();
        }
    }

    /**
     * file maps to the Files table of the named volume. video, image and audio pick the external
     * table when the volume is exactly "external", and the internal table for any other name. Any
     * other media type leaves null.
     */
    private static Uri getMediaUri(final String volume, final String mediatype) {

        Uri uri = null;
        switch(mediatype) {
            case "file":
                uri = MediaStore.Files.getContentUri(volume);
                break;
            case "video":
                uri = volume.equals("external") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                break;
            case "image":
                uri = volume.equals("external") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                break;
            case "audio":
                uri = volume.equals("external") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                break;
        }
        return uri;
    }

    /**
     * Lists one link per entry of MEDIA_TYPES under the volume in values[1], plus a .. link to the
     * provider root. If the builder cannot be made or rendered, the status is 500 and no body is
     * set.
     */
    private void listMediaTypes(RequestPath rp, HttpResponse httpResponse) throws UnsupportedEncodingException {
        HtmlBuilder hb;
        try {
            hb = new HtmlBuilder();
        } catch (ParserConfigurationException e1) {
            httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        String storage = rp.values[1];

        hb.addHeading("Directory Index");

        hb.addLink("/" + this.config.contentProvider+"/", "..");
        hb.addLineBreak();

        for (String mediatype : MEDIA_TYPES) {
            hb.addLink("/" + this.config.contentProvider + "/" + storage + "/"+ mediatype, mediatype);
            hb.addLineBreak();
        }

        String page = null;
        try {
            page = hb.toHtml();
        } catch (Exception e) {
            httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        httpResponse.setStatusCode(HttpStatus.SC_OK);
        StringEntity body = new StringEntity(page, "UTF-8");
        body.setContentType("text/html; charset=UTF-8");
        httpResponse.setEntity(body);
    }

    /**
     * Root page: one link per name in STORAGE_VOLUMES under the provider path, with the same 500
     * handling as the other listings.
     */
    private void listVolumes(HttpResponse httpResponse) throws UnsupportedEncodingException {

        HtmlBuilder hb;
        try {
            hb = new HtmlBuilder();
        } catch (ParserConfigurationException e1) {
            httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        hb.addHeading("Directory Index");

        for (String volume : STORAGE_VOLUMES) {
            hb.addLink("/" + this.config.contentProvider + "/" + volume, volume);
            hb.addLineBreak();
        }

        String page = null;
        try {
            page = hb.toHtml();
        } catch (Exception e) {
            httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        httpResponse.setStatusCode(HttpStatus.SC_OK);
        StringEntity body = new StringEntity(page, "UTF-8");
        body.setContentType("text/html; charset=UTF-8");
        httpResponse.setEntity(body);
    }

    // contentUriの取得できるmedia file listを追加
    private boolean listMediaEntries(HtmlBuilder hb, String path, Uri uri) {

        // Adds one link per row of the given media table, pointing at path/id/ with the row's
        // title as the text. When the query gives no cursor, it returns false and adds nothing.
        final String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE
        };

        final Cursor cursor = context.getApplicationContext()
                .getContentResolver().query(
                        uri, projection,
                        null, null, null);
        if (cursor == null) {
            Log.v("TAG", "null");
            return false;
        }
        // Add a link for each entry
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                hb.addLink(path + "/" + id + "/", title);
                hb.addLineBreak();
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    /**
     * Lists the Files table of the volume but keeps only rows whose media type is MEDIA_TYPE_NONE
     * and whose MIME type is set. Images, audio and video therefore appear under their own types,
     * not under file.
     */
    private boolean listFileEntries(HtmlBuilder hb, String path, String storage) {

        final ContentResolver cr = this.context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri(storage);
        final String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE
        };

        final Cursor cursor = cr.query(uri, projection, null, null, null);

        if (cursor == null) {
            return false;
        }
        // Add a link for each non-media entry with a mime type
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String mimetype = cursor.getString(2);
                int mediaType = cursor.getInt(3);
                // A row with MIME type text/plain and MEDIA_TYPE_NONE is linked; an image row, or
                // a row with no MIME type, is skipped.
                if (mimetype != null && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
                    hb.addLink(path + "/" + id + "/", title);
                    hb.addLineBreak();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    private void listMediaDirectory(final RequestPath rp, final HttpResponse httpResponse)
            throws UnsupportedEncodingException {
        HtmlBuilder hb;
        try {
            hb = new HtmlBuilder();
        } catch (ParserConfigurationException e1) {
            httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // values[1] and values[2] exist because handle calls this only with exactly three values.
        String storage = rp.values[1];
        String mediatype = rp.values[2];

        hb.addHeading("Directory Index");
        hb.addLink("/" + this.config.contentProvider + "/" + storage + "/", "..");
        hb.addLineBreak();

        // Rebuilds the request path from every value. Values v0, external and image give
        // /v0/external/image, and each entry then links to /v0/external/image/<id>/, which handle
        // routes to its four-value branch.
        StringBuilder sb = new StringBuilder();
        for (String s : rp.values) {
            sb.append("/").append(s);
        }

        // The media type name is first mapped to a MediaStore type code. An unknown name becomes
        // -1 and matches no case below, so the page holds only the heading and the .. link.
        int mtype = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        switch (mediatype) {
            case "file":
                mtype = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
                break;
            case "image":
                mtype = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                break;
            case "audio":
                mtype = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
                break;
            case "video":
                mtype = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                break;
            default:
                mtype = -1;
                break;
        }

        switch(mtype) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
                listFileEntries(hb, sb.toString(), storage);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                // Image, audio and video go through getMediaUri, so the volume's table for that
                // type is queried.
                Uri uri = getMediaUri(storage, mediatype);
                listMediaEntries(hb, sb.toString(), uri);
                break;
        }

        String page = null;
        try {
            page = hb.toHtml();
        } catch (Exception e) {
            httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        httpResponse.setStatusCode(HttpStatus.SC_OK);
        StringEntity body = new StringEntity(page, "UTF-8");
        body.setContentType("text/html; charset=UTF-8");
        httpResponse.setEntity(body);
    }

    public void handle(HttpRequest httpRequest, HttpResponse httpResponse,
                       HttpContext httpContext) throws HttpException, IOException {

        // Only GET is served here; HEAD and POST are refused with MethodNotSupportedException,
        // unlike in the file handler.
        String method = httpRequest.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }

        // 認証チェック
        if (this.config.useDigestAuth) {
            // authenticate has already written the 401 response and logged the request.
            if (!this.config.digestAuth.authenticate(httpRequest, httpResponse, httpContext)) {
                httpResponse.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                return;
            }
        }

        String uri;
        // URLUtil.decode works on the UTF-8 bytes of the raw URI, turning %XX escapes back into
        // bytes before the String is rebuilt.
        uri = new String(URLUtil.decode(httpRequest.getRequestLine().getUri().getBytes("UTF-8")));

        RequestPath rp = new RequestPath(this, uri);

        // An invalid path gets a bare 404 and is logged here, because the early return skips the
        // log call at the end.
        if (!rp.valid) {
            httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
            AccessLogger.logRequest(httpRequest, httpResponse, httpContext);
            return;
        }

        if (rp.values.length < 2) {
            listVolumes(httpResponse);

        } else if (rp.values.length == 2) {
            listMediaTypes(rp, httpResponse);
        } else if (rp.values.length == 3) {
            listMediaDirectory(rp, httpResponse);

        } else if (rp.values.length == 4) {

            String storage = rp.values[1];
            String media = rp.values[2];
            long id = Long.parseLong(rp.values[3]);

            final ContentResolver cr = this.context.getContentResolver();
            // The item URI is the type's table with the numeric id appended; id 42 in the external
            // image table gives that table's URI ending in /42.
            final Uri contentUri = ContentUris.withAppendedId(getMediaUri(storage, media), id);

            // The MIME type comes from the resolver and the length from the SIZE column. That
            // length becomes the entity length when no range is asked for.
            String mimeType = cr.getType(contentUri);
            long fileSize = queryFileSize(contentUri);
            long responseLength = fileSize;

            InputStream inputStream = cr.openInputStream(contentUri);
            if (inputStream != null) {
                Header[] rangeHeaders = httpRequest.getHeaders("Range");

                // A range is honoured only when exactly one Range header is present; none or
                // several give 200 with the whole item.
                if (rangeHeaders.length == 1) {
                    httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);

                    ByteRange byteRange = ByteRange.parse(rangeHeaders[0].getValue());
                    // The stream is skipped to the range start before totalLength is set. The
                    // Content-Range header and the body length are then taken from the range.
                    if (byteRange.start > 0) {
                        inputStream.skip(byteRange.start);
                    }
                    byteRange.totalLength = fileSize;

                    httpResponse.addHeader("Content-Range", byteRange.toContentRange());
                    responseLength = byteRange.getLength();

                } else {
                    httpResponse.setStatusCode(HttpStatus.SC_OK);
                }
                InputStreamEntity body = new InputStreamEntity(inputStream, responseLength);
                body.setContentType(mimeType);
                httpResponse.setEntity(body);
            }

        } else {
            // Paths deeper than an item id have no page.
            httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
        AccessLogger.logRequest(httpRequest, httpResponse, httpContext);
    }
}
