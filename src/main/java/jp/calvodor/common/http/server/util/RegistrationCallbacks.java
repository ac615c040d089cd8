/*
 * Registration listener for NsdManager whose four callbacks all do nothing. Results, whether
 * success or failure with its error code, change no state here, including the registrar's
 * registered flag.
 */
package jp.calvodor.common.http.server.util;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

final class RegistrationCallbacks implements NsdManager.RegistrationListener {

    RegistrationCallbacks(NsdRegistrar registrar) {
        this.registrar = registrar;
    }

    private final NsdRegistrar registrar;

    @Override
    public final void onServiceRegistered(NsdServiceInfo info) {
    }

    @Override
    public final void onRegistrationFailed(NsdServiceInfo info, int i) {
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo info) {
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo info, int i) {
    }
}
