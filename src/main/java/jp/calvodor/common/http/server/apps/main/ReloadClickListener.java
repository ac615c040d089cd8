/*
 * Reload button handler: it refreshes the log view from LogBuffer, then restarts
 * SimpleHttpServerService by stopping it when running and starting it again.
 */
package jp.calvodor.common.http.server.apps.main;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.calvodor.common.http.server.apps.SimpleHttpServerService;
import jp.calvodor.common.http.server.util.LogBuffer;

final class ReloadClickListener implements View.OnClickListener {

    ReloadClickListener( final MainFragment fragment, final TextView logView ) {

        this.fragment = fragment;
        this.logView = logView;
    }

    final MainFragment fragment;

    final TextView logView;

    @Override
    public final void onClick(final View v) {

        logView.setText( LogBuffer.getInstance().getText() );

        if ( fragment.isServiceRunning() ) {

            fragment.getActivity().stopService( new Intent( fragment.getActivity(), SimpleHttpServerService.class ) );
        }

        // Runs in both cases, so a stopped service is simply started.
        fragment.getActivity().startService( new Intent( fragment.getActivity(), SimpleHttpServerService.class ) );
    }
}
