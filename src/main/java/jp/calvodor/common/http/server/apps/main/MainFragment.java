/*
 * Main screen with a toggle that starts or stops SimpleHttpServerService, a button that restarts
 * it, clickable links to this device's IPv4 addresses on port 12345, and the log text. A
 * HandlerThread runs LogRefresher, which waits for new log lines and posts view updates to a
 * Handler made on the UI thread. onDestroyView stops that thread.
 */
package jp.calvodor.common.http.server.apps.main;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.calvodor.common.http.server.R;
import jp.calvodor.common.http.server.apps.SimpleHttpServerService;
import jp.calvodor.common.http.server.util.LogBuffer;
import jp.calvodor.common.http.server.util.NetworkAddresses;

public class MainFragment extends Fragment {

    public MainFragment() { }

    static final String TAG = MainFragment.class.getSimpleName();

    private final int refreshIntervalMs = 10000;

    /**
     * Runs the LogRefresher loop so its blocking wait stays off the UI thread.
     */
    private final HandlerThread timerThread = new HandlerThread("timer");
    /**
     * Handler on the timer thread's looper; LogRefresher reposts itself here after each update.
     */
    Handler timerHandler;

    /**
     * Scans the running services for one whose class name equals SimpleHttpServerService's.
     */
    final boolean isServiceRunning() {

        for ( ActivityManager.RunningServiceInfo serviceInfo : ( (ActivityManager) getActivity().getSystemService( Context.ACTIVITY_SERVICE ) ).getRunningServices( Integer.MAX_VALUE ) ) {

            if ( SimpleHttpServerService.class.getName().equals(serviceInfo.service.getClassName() ) ) {

                return true;
            }
        }

        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.main, container, false );

        final ToggleButton toggleButton = (ToggleButton) rootView.findViewById(R.id.toggleService );
        // The checked state is set before the listener is attached, so this initial set does not
        // start or stop the service.
        toggleButton.setChecked(isServiceRunning() );
        toggleButton.setOnCheckedChangeListener( new ServiceToggleListener( this ) );

        final TextView textViewLog = (TextView) rootView.findViewById(R.id.log );
        textViewLog.setText( LogBuffer.getInstance().getText() );

        // The launch button is relabeled and restarts the service through ReloadClickListener.
        final Button buttonReload = (Button) rootView.findViewById(R.id.launch );
        buttonReload.setText( "reload" );
        buttonReload.setOnClickListener( new ReloadClickListener( this, textViewLog ) );

        final TextView textViewCount = (TextView) rootView.findViewById(R.id.textCount );
        // LinkMovementMethod makes the anchors produced by Html.fromHtml clickable.
        textViewCount.setMovementMethod(LinkMovementMethod.getInstance() );
        final String[] addresses = NetworkAddresses.getLocalIpAddresses();
        if ( addresses != null ) {

            final StringBuilder text = new StringBuilder();
            for ( final String address : addresses ) {

                text.append("<a href=")
                    .append( "http://" ).append( address ).append( ":12345/" )
                    .append(">")
                    .append( "http://" ).append( address ).append( ":12345/" )
                    .append("</a> " );
            }
            textViewCount.setText( Html.fromHtml( text.toString() ) );
        } else {

            // Null means the interfaces could not be read; an empty array gives empty text
            // instead.
            textViewCount.setText( "no valid interface" );
        }


        timerThread.start();
        // Created on the UI thread, so the LogUpdater posts run there.
        final Handler handler = new Handler();
        // getLooper needs the thread started first; it waits until that looper exists.
        timerHandler = new Handler( timerThread.getLooper() );
        timerHandler.post( new LogRefresher( this, handler, textViewLog ) );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the refresher with the view: quit drops its next turn, interrupt ends its wait.
        timerThread.quit();
        timerThread.interrupt();
    }

}
