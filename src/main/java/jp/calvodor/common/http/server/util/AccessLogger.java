/*
 * Formats one Apache combined log line per request and appends it to LogBuffer, where the main
 * screen shows it. The fields in order are client address, two dashes for identity and user, the
 * time, the request line, status code, body length, referer and user agent. Any missing value is
 * written as a dash.
 */
package jp.calvodor.common.http.server.util;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.calvodor.common.http.server.apps.SimpleHttpServerActivity;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public final class AccessLogger {

    private static final String TAG = SimpleHttpServerActivity.class.getSimpleName();

    /**
     * Synchronized on the class, so the shared SimpleDateFormat, which is not thread-safe, is used
     * by one request at a time.
     */
    public static synchronized void logRequest(final HttpRequest request, final HttpResponse response, final HttpContext context ) {

        final StringBuilder builder = new StringBuilder();

        // The client address comes from the remote_address attribute of the HTTP context; without
        // it the field is a dash.
        final InetAddress client = (InetAddress) context.getAttribute( "remote_address" );
        builder.append( (client != null ) ? client.getHostAddress() : "-" );
        builder.append( " -" );
        builder.append( " -" );
        builder.append( " [" ).append( dateFormat.format( new Date() ) ).append( "]" );
        builder.append( " \"" ).append( request.getRequestLine().getMethod() ).append( " " );
        builder.append( request.getRequestLine().getUri() ).append( " " );
        builder.append( request.getRequestLine().getProtocolVersion().toString() ).append( "\"" );
        builder.append( " " ).append( response.getStatusLine().getStatusCode() );
        // A response without an entity logs 0; an entity of unknown length reports a negative
        // number, which is logged as is.
        final long contentLength = ( response.getEntity()!= null ) ? response.getEntity().getContentLength() : 0;
        builder.append( " " ).append( contentLength );

        builder.append( " \"" );
        final Header referer = request.getFirstHeader( "Referer" );
        builder.append( ( referer != null ) ? referer.getValue() : "-" );
        builder.append( "\"" );
        builder.append( " \"" );
        final Header userAgent = request.getFirstHeader( "User-Agent" );
        builder.append( ( userAgent != null ) ? userAgent.getValue() : "-" );
        builder.append( "\"" );

        LogBuffer.getInstance().append( builder.toString() );
    }

    /**
     * The English locale keeps month names in the Apache form, for example 05/Mar/2024:13:07:09
     * +0900, with the hour 00-23.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "dd/MMM/yyyy:HH:mm:ss ZZZZZ", Locale.ENGLISH );
}
