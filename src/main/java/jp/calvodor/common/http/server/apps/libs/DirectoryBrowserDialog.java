/*
 * Lets the user walk the file system through a chain of AlertDialogs and hands the chosen
 * directory path to listener. showDirectory lists the subdirectories of a path, or the storage
 * roots when the path is null. Tapping an entry calls onClick, which opens a new dialog for that
 * entry; OK reports the listed path and Cancel reports null. Each showDirectory refills the shared
 * directories list, so an item's index matches its File.
 */
package jp.calvodor.common.http.server.apps.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.calvodor.common.http.server.R;

public final class DirectoryBrowserDialog extends Activity implements DialogInterface.OnClickListener {

    /**
     * Receives the result and is set directly by the caller; onClick does nothing while it is
     * null.
     */
    DirectorySelectListener listener;
    /**
     * Holds the File behind each item of the most recently built dialog, in the same order as its
     * labels.
     */
    private final ArrayList<File> directories;
    private final Context context;

    public DirectoryBrowserDialog(final Context context ) {

        this.context = context;
        directories = new ArrayList<File>();
    }

    /**
     * Readable removable volume directories come first, then the primary external storage
     * directory is appended after them.
     */
    private File[] getStorageRoots() {

        final String[] strings = getRemovableVolumePaths( context );
        final ArrayList<File> roots = new ArrayList<File>();
        for ( final String path : strings ) {

            final File file = new File( path );
            if ( (file.isDirectory() ) && (file.canRead() ) ) {

                roots.add( file );
            }
        }
        roots.add( Environment.getExternalStorageDirectory().getAbsoluteFile() );

        return ( roots.size() > 0 ) ? roots.toArray( new File[roots.size()] ) : null;
    }

    /**
     * Reads the volume list through reflection on StorageManager's getVolumeList and on each
     * volume's getPath and isRemovable. A caught reflection failure ends the loop and returns the
     * paths found so far, possibly none.
     */
    private static String[] getRemovableVolumePaths(final Context context ) {

        final List<String> paths = new ArrayList<String>();

        try {

            final StorageManager storageManager = (StorageManager) context.getSystemService( Context.STORAGE_SERVICE );
            final Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
            final Object[] storageVolumes = (Object[]) getVolumeList.invoke( storageManager );
            for ( final Object storageVolume : storageVolumes ) {

                final Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                final Method isRemovable = storageVolume.getClass().getDeclaredMethod("isRemovable");
                final String path = (String) getPath.invoke(storageVolume);
                if ( (Boolean) isRemovable.invoke(storageVolume) ) {

                    paths.add( path );
                }
            }
        } catch (ClassCastException e) {

        } catch (NoSuchMethodException e) {

        } catch (InvocationTargetException e) {

        } catch (IllegalAccessException e) {

        }

        return paths.toArray(new String[paths.size()]);
    }

    public final void showDirectory( final String path, final String title ) {

        try {

            // listFiles gives null when the path is not a readable directory, which falls into the
            // branch that reports null.
            final File[] files = ( path != null ) ? new File( path ).listFiles() : getStorageRoots();
            if ( files == null ) {

                if ( listener != null ) {

                    listener.onDirectorySelected( null );
                }
            } else {

                directories.clear();

                final ArrayList<String> labels = new ArrayList<>();
                for ( final File file : files ) {

                    if ( file.isDirectory() ) {

                        // Only directories are shown, each as its name plus a slash, for example
                        // DCIM/.
                        labels.add( file.getName() + "/" );
                        directories.add(file);
                    }
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder( context );
                builder.setTitle( title );
                builder.setItems(
                        labels.toArray(new String[labels.size()]), this
                );
                builder.setPositiveButton( context.getString( R.string.ok ), new ConfirmClickListener( this, path ) );
                builder.setNegativeButton( context.getString( R.string.cancel ), new CancelClickListener( this ) );

                builder.show();
            }
        } catch ( final SecurityException e ) {

            e.printStackTrace();
        }
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        if ( ( directories != null ) && ( listener != null ) ) {

            // which indexes directories directly because labels and directories were filled in the
            // same loop.
            final File file = directories.get(which);
            showDirectory( file.getAbsolutePath(), file.getPath() );
        }
    }
}
