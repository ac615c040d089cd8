/*
 * Started service that runs the HTTP server. onCreate reads preferences into a ServerConfig,
 * registers the media-store handler under the provider prefix when enabled plus a file handler for
 * everything else, and starts a ConnectionListener on the configured port. It then posts an
 * ongoing notification and, on API level JELLY_BEAN_MR2 or later with Wi-Fi or Ethernet, announces
 * the port over DNS-SD. onDestroy reverses these steps, with the listener list, notification
 * manager and NSD helper as the state the two methods share.
 */
package jp.calvodor.common.http.server.apps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import jp.calvodor.common.http.server.ConnectionListener;
import jp.calvodor.common.http.server.FileRequestHandler;
import jp.calvodor.common.http.server.MediaStoreRequestHandler;
import jp.calvodor.common.http.server.DigestAuthenticator;
import jp.calvodor.common.http.server.R;
import jp.calvodor.common.http.server.util.NsdRegistrar;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.protocol.HttpRequestHandlerRegistry;

/**
 * サーバサービス.
 */
public class SimpleHttpServerService extends Service {

	private ServerConfig server;
	private final ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private NotificationManager notificationManager;
	/**
	 * Created lazily in onCreate; its registered flag tells onDestroy whether a service
	 * registration must be withdrawn.
	 */
	private NsdRegistrar nsdHelper = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only through startService.
		return null;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		final ServerConfig config = new ServerConfig();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException
		// out of onCreate.
		config.port =
				Integer
						.parseInt(prefs
								.getString(getString(R.string.setting_port_number_key),
										"12345"));
		config.documentRoot =
				prefs.getString(getString(R.string.setting_document_root_key),
						Environment.getExternalStorageDirectory().getAbsolutePath());
		config.useDigestAuth =
				prefs.getBoolean(getString(R.string.setting_use_digest_auth), false);
		// Credentials and the authenticator are built only when digest auth is on; otherwise
		// digestAuth stays null.
		if (config.useDigestAuth) {
			final String username =
					prefs.getString(getString(R.string.setting_digest_username_key), "");
			final String password =
					prefs.getString(getString(R.string.setting_digest_password_key), "*");
			final UsernamePasswordCredentials credentials =
					new UsernamePasswordCredentials(username, password);
			config.digestAuth = new DigestAuthenticator(credentials);
		}
		config.useContentProvider =
				prefs.getBoolean(getString(R.string.setting_use_content_provider),
						false);
		config.contentProvider =
				prefs.getString(getString(R.string.setting_content_provider_key),
						getString(R.string.setting_content_provider_default));
		config.useIndexHtml =
				prefs.getBoolean(getString(R.string.setting_use_index_html), false);

		server = config;
		try {
			final HttpRequestHandlerRegistry registry =
					new HttpRequestHandlerRegistry();
			if (server.useContentProvider) {
				// For a provider name such as media, requests under /media/ match this prefix
				// pattern, which the registry prefers over the catch-all below.
				registry.register("/" + server.contentProvider + "/*",
						new MediaStoreRequestHandler(this, server));
			}
			registry.register("*", new FileRequestHandler(server));
			final ConnectionListener connectionListener =
					new ConnectionListener(new ServerSocket(server.port), registry);
			connectionListener.start();
			// Adding the listener lets onDestroy close its socket and stop its pool.
			listeners.add(connectionListener);
		} catch (IOException e) {
			Toast.makeText(this, "fail to start server...", Toast.LENGTH_LONG).show();
			stopSelf();
		}

		// 通知領域に表示
		final PendingIntent pendingIntent =
				PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(),
						SimpleHttpServerActivity.class), 0);
		final Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle("SimpleHttpServer").setContentText("binding on")
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_stat_httpserver)
				.setDefaults(32);
		builder.setOngoing(true);
		final Notification notification =
				Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder
						.build() : builder.getNotification();
		// Notification id 1 is cleared by cancelAll in onDestroy.
		notificationManager.notify(1, notification);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (nsdHelper == null) {
				nsdHelper = new NsdRegistrar(this);
			}
			// Wi-Fi / Ethernet 接続時のみ NSD にサービスを登録
			final NetworkInfo activeNetwork =
					nsdHelper.connectivityManager.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null with no active network, which also skips
			// registration.
			if ((activeNetwork != null)
					&& ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
							|| (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET))) {
				final NsdServiceInfo serviceInfo = new NsdServiceInfo();
				serviceInfo.setServiceName("Simple Http Server");
				serviceInfo.setServiceType("_http._tcp");
				serviceInfo.setPort(server.port);
				nsdHelper.nsdManager.registerService(serviceInfo,
						NsdManager.PROTOCOL_DNS_SD, nsdHelper.registrationListener);
				// Marks the registration so onDestroy unregisters only what was registered here.
				nsdHelper.registered = true;
			}
		}
		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		for (final ConnectionListener l : listeners) {
			try {
				// Closing the socket makes the listener's blocked accept throw, ending its loop.
				l.serverSocket.close();
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
			// shutdown stops new handlers from starting but lets ones already running finish their
			// connections.
			l.executor.shutdown();
			l.interrupt();
		}
		listeners.clear();
		notificationManager.cancelAll();

		if (nsdHelper != null) {
			if (nsdHelper.registered) {
				nsdHelper.nsdManager.unregisterService(nsdHelper.registrationListener);
				nsdHelper.registered = false;
			}
		}

		unregisterReceiver(networkReceiver);

		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Field initializers run at construction, so the receiver exists before onCreate registers it.
	 */
	private final BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

}
