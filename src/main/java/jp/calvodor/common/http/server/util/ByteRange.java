/*
 * Parses one HTTP Range header value and derives the body length and Content-Range text from it.
 * totalLength must be set to the resource size before an open-ended range is measured.
 */
package jp.calvodor.common.http.server.util;

public final class ByteRange {

    public final long start;
    private final long end;
    public long totalLength;

    private ByteRange(final long start, final long end ) {

        this.start = start;
        this.end = end;
    }

    public static ByteRange parse( String value ) {

        // Without the bytes= prefix both ends stay -1, so toContentRange returns null.
        long s = -1, e = -1;
        if ( value.startsWith( "bytes=" ) ) {

            final String[] elements = value.substring( "bytes=".length() ).split( "-" );
            // For bytes=100- split drops the trailing empty part, leaving end at -1; a suffix form
            // such as bytes=-500 makes parseLong throw NumberFormatException.
            s = ( elements.length > 0 ) ? Long.parseLong( elements[0] ) : -1;
            if ( ( elements.length == 2 ) && ( elements[1] != null ) && ( ! "".equals( elements[1] ) ) ) {

                e = Long.parseLong( elements[1] );
            }
        }
        return new ByteRange( s, e );
    }

    public final long getLength() {

        // Example: bytes=0-99 gives 100, bytes=0-0 gives 1.
        // bytes=100- with totalLength 1000 gives 900.
        return ( end >= 0 ) ? end + 1 - start : totalLength - start;
    }

    public final String toContentRange() {

        // Example: bytes=100- with totalLength 1000 gives bytes 100-999/1000.
        return ( start < 0 ) ? null : String.format( "bytes %d-%d/%d", start, ( end >= 0 ) ? end : totalLength - 1, totalLength );
    }
}
