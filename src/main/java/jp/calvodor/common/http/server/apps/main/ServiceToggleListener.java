/*
 * Maps the main screen toggle onto the service: checked starts SimpleHttpServerService, unchecked
 * stops it. MainFragment sets the initial checked state before attaching this listener, so only
 * later changes reach it.
 */
package jp.calvodor.common.http.server.apps.main;

import android.content.Intent;
import android.widget.CompoundButton;

import jp.calvodor.common.http.server.apps.SimpleHttpServerService;

final class ServiceToggleListener implements CompoundButton.OnCheckedChangeListener {

    ServiceToggleListener( final MainFragment fragment ) {

        this.fragment = fragment;
    }

    final MainFragment fragment;

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked ) {

        if ( isChecked ) {

            fragment.getActivity().startService( new Intent( fragment.getActivity(), SimpleHttpServerService.class ) );
        } else {

            fragment.getActivity().stopService( new Intent( fragment.getActivity(), SimpleHttpServerService.class ) );
        }
    }
}
