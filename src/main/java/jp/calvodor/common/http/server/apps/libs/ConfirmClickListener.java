/*
 * Positive-button handler for one directory dialog: it reports the path that the dialog lists to
 * the owner's listener.
 */
package jp.calvodor.common.http.server.apps.libs;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

    ConfirmClickListener( final DirectoryBrowserDialog owner, final String path ) {

        this.owner = owner;
        this.path = path;
    }

    private final DirectoryBrowserDialog owner;
    /**
     * Null when the dialog lists storage roots, so confirming at the top level reports no choice.
     */
    private final String path;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        owner.listener.onDirectorySelected( path );
    }
}
