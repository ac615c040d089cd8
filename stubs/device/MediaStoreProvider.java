/*
 * Stand-in for the device's media store, the content provider under the authority "media" that
 * Robolectric does not have; not the device's media database. It lists the files under the
 * external storage folder as media store rows, numbered in path order from 1; the internal volume
 * holds none. Only what the app calls: query, getType and openFile.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.SIZE
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The files of the uri's volume, in path order: a file's id is its position plus one. */
    private static List<File> volumeFiles(Uri uri) {
        final List<File> files = new ArrayList<>();
        if ("external".equals(uri.getPathSegments().get(0))) {
            collect(Environment.getExternalStorageDirectory(), files);
        }
        Collections.sort(files);
        return files;
    }

    /** The ids in content://media/volume/file[/id] or content://media/volume/type/media[/id]. */
    private static List<Integer> select(Uri uri, List<File> files) {
        final List<String> segments = uri.getPathSegments();
        final String collection = segments.get(1);
        final int idIndex = "file".equals(collection) ? 2 : 3;
        final List<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= files.size(); id++) {
            final int type = mediaType(files.get(id - 1));
            final boolean inCollection = "file".equals(collection)
                    || ("images".equals(collection) && type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                    || ("audio".equals(collection) && type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
                    || ("video".equals(collection) && type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            if (inCollection && ((segments.size() <= idIndex)
                    || segments.get(idIndex).equals(String.valueOf(id)))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The one file that the uri names. */
    private static File file(Uri uri) throws FileNotFoundException {
        final List<File> files = volumeFiles(uri);
        final List<Integer> ids = select(uri, files);
        if (ids.size() != 1) {
            throw new FileNotFoundException(uri.toString());
        }
        return files.get(ids.get(0) - 1);
    }

    private static void collect(File dir, List<File> files) {
        final File[] children = dir.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    private static String mimeType(File file) {
        final String name = file.getName();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
    }

    private static int mediaType(File file) {
        final String mimeType = String.valueOf(mimeType(file));
        if (mimeType.startsWith("image/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mimeType.startsWith("audio/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Selection, its arguments and the sort order are ignored, so rows always come unfiltered
        // and in path order, unlike the media store, which applies them; requested columns outside
        // COLUMNS stay null here.
        final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        final List<File> files = volumeFiles(uri);
        for (final int id : select(uri, files)) {
            final File file = files.get(id - 1);
            cursor.newRow()
                    .add(MediaStore.MediaColumns._ID, id)
                    .add(MediaStore.MediaColumns.TITLE, file.getName())
                    .add(MediaStore.MediaColumns.MIME_TYPE, mimeType(file))
                    .add(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(file))
                    .add(MediaStore.MediaColumns.SIZE, file.length());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(file(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, whereas the media store can
        // open files for writing.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw here, while the media store supports these changes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
