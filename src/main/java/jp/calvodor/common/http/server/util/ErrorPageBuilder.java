package jp.calvodor.common.http.server.util;

import jp.calvodor.common.http.server.html.HtmlBuilder;

/**
 * Builds the HTML page of an error response, with the message as its heading.
 */
public final class ErrorPageBuilder {

    public static String build( final String message ) {

        try {

            final HtmlBuilder hb = new HtmlBuilder();
            hb.addHeading( message );
            return hb.toHtml();
        } catch ( final Exception e ) {

            return message;
        }
    }
}
