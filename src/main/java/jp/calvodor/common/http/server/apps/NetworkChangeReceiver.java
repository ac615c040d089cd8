/*
 * Connectivity broadcast receiver holding the server service that creates it; the service
 * registers it in onCreate and unregisters it in onDestroy.
 */
package jp.calvodor.common.http.server.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ネットワーク変更Receiver.
 */
final class NetworkChangeReceiver extends BroadcastReceiver {

	final SimpleHttpServerService service;

	NetworkChangeReceiver(SimpleHttpServerService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
	}

}
