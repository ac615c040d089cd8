/*
 * Negative-button handler for the directory dialog: it reports null to the dialog's listener,
 * which DirectorySelectDialogPreference ignores, so no path is saved.
 */
package jp.calvodor.common.http.server.apps.libs;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    CancelClickListener(DirectoryBrowserDialog owner) {
        this.owner = owner;
    }

    private final DirectoryBrowserDialog owner;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        owner.listener.onDirectorySelected(null);
    }
}
