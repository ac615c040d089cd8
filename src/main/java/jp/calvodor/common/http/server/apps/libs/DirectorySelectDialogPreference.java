/*
 * Preference that stores a directory path picked in a DirectoryBrowserDialog under its key. Its
 * summary shows the stored path, or the primary external storage path when none is stored.
 */
package jp.calvodor.common.http.server.apps.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class DirectorySelectDialogPreference extends DialogPreference implements DirectorySelectListener {

    public DirectorySelectDialogPreference(final Context context, final AttributeSet attributeSet) {

        super(context, attributeSet);
    }

    private final static String defaultDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    public final void onDirectorySelected(final String directoryPath ) {

        // Null means cancel or nothing listable, so the stored value is kept.
        if ( directoryPath != null ) {

            final SharedPreferences.Editor editor = getEditor();
            editor.putString( getKey(), directoryPath);
            editor.commit();

            // notifyChanged makes the preference rebind, which runs onBindView and refreshes the
            // summary.
            notifyChanged();
        }
    }

    @Override
    protected void onBindView( final View view ) {

        final SharedPreferences sharedPreferences = getSharedPreferences();
        setSummary( (sharedPreferences != null ) ? sharedPreferences.getString(getKey(), defaultDirectory ) : defaultDirectory );

        super.onBindView( view );
    }

    @Override
    protected void onClick() {

        // Browsing starts at the storage roots because the path passed is null.
        final DirectoryBrowserDialog dialog = new DirectoryBrowserDialog( this.getContext() );
        dialog.listener = this;
        dialog.showDirectory( null, "select folder");
    }

}
