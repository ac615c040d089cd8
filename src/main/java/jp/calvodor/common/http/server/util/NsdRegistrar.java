/*
 * Bundles the system NsdManager and ConnectivityManager with one registration listener, so the
 * service can register and later unregister a network service through a single object.
 */
package jp.calvodor.common.http.server.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class NsdRegistrar {

    public final NsdManager nsdManager;
    public final NsdManager.RegistrationListener registrationListener;
    public final ConnectivityManager connectivityManager;
    /**
     * Set by the service when it registers, so that it unregisters only what it registered.
     */
    public boolean registered = false;

    /**
     * Gets both managers from the given Context; the listener keeps a reference back to this
     * registrar.
     */
    public NsdRegistrar(Context context) {

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);
        registrationListener = new RegistrationCallbacks( this );
    }
}
