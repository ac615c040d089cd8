/*
 * Robolectric tests of the app's screens and its service: the drawer, the settings screen and its
 * folder chooser, the toggle with its notification and NSD registration, the reload button,
 * launching at start, and the live log view. Each test drives the UI and then calls
 * SimpleHttpServerHost.step so that posted UI work runs and started or stopped services are
 * created or destroyed. Server state is checked from outside through real sockets: a 200 for /
 * means it is serving, and a port that can be bound again means it has stopped.
 */
package jp.calvodor.common.http.server.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import jp.calvodor.common.http.server.R;
import jp.calvodor.common.http.server.apps.main.MainFragment;
import jp.calvodor.common.http.server.apps.main.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The screens and the service. */
public class ScreensTest extends AppTestBase {

	private static boolean serving(int port) throws IOException {
		return get(port, "/").status == 200;
	}

	/** Whether the port is free again, within two seconds: a closed server socket frees it. */
	private static boolean closed(int port) throws InterruptedException {
		// Up to 100 tries 20 ms apart, about two seconds, to bind the port; the first success ends
		// the loop.
		for (int n = 0; n < 100; n++) {
			try (ServerSocket probe = new ServerSocket(port)) {
				return true;
			} catch (IOException e) {
				Thread.sleep(20);
			}
		}
		return false;
	}

	/**
	 * A static variant for an explicit port, as several tests check ports other than the one set
	 * up for the test.
	 */
	private static AppTestBase.Response get(int port, String path) throws IOException {
		return send(port, "GET", path, null);
	}

	@Test
	public void launchShowsTheMainScreenAndTheDrawerList() {
		final SimpleHttpServerActivity activity = SimpleHttpServerHost.launch();
		assertFalse(toggle(activity).isChecked());
		assertEquals("reload", ((TextView) activity.findViewById(R.id.launch)).getText().toString());
		assertNotNull(activity.findViewById(R.id.log));
		assertTrue(((TextView) activity.findViewById(R.id.textCount)).getText().toString()
				.matches("(http://[0-9.]+:12345/ ?)*|no valid interface"));
		final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals("MAIN", drawer.getAdapter().getItem(0));
		assertEquals("SETTING", drawer.getAdapter().getItem(1));
	}

	/** Taps the action bar's home button and lets the drawer's slide end. */
	private static boolean home(SimpleHttpServerActivity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		return drawerOpen(activity);
	}

	/** Whether the drawer is open, after a second of frames: each frame draws the window. */
	private static boolean drawerOpen(SimpleHttpServerActivity activity) {
		final View window = activity.getWindow().getDecorView();
		// An off-screen canvas the size of the window, so the window can be drawn without a
		// display.
		final Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888));
		// Sixty frames of 17 ms, about a second of clock time; drawing each frame lets the
		// drawer's slide move to its end.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			window.draw(screen);
		}
		// Runs whatever the last frame posted before the drawer's state is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
	}

	@Test
	public void homeButtonTogglesTheDrawerAndItsItemsSwitchScreens() {
		final SimpleHttpServerActivity activity = SimpleHttpServerHost.launch();
		final ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		assertFalse(drawerOpen(activity));
		// Each tap flips the drawer: the first opens it, the second closes it.
		assertTrue(home(activity));
		assertFalse(home(activity));

		assertTrue(home(activity));
		// The second item switches to the settings screen, and choosing an item also closes the
		// drawer.
		list.performItemClick(null, 1, 1);
		SimpleHttpServerHost.step();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);
		assertFalse(drawerOpen(activity));
		list.performItemClick(null, 0, 0);
		SimpleHttpServerHost.step();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
	}

	private static SettingsFragment settings(SimpleHttpServerActivity activity) {
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		SimpleHttpServerHost.step();
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void settingsScreenHoldsEveryKeyAndTheNextStartUsesItsValues() throws IOException {
		final SimpleHttpServerActivity activity = SimpleHttpServerHost.launch();
		final SettingsFragment screen = settings(activity);
		for (final int keyId : new int[] { R.string.setting_launch_key,
				R.string.setting_port_number_key, R.string.setting_document_root_key,
				R.string.setting_use_digest_auth, R.string.setting_digest_username_key,
				R.string.setting_digest_password_key, R.string.setting_use_content_provider,
				R.string.setting_content_provider_key, R.string.setting_use_index_html }) {
			// Each key must have a preference on the screen; the key is the assertion message, so
			// a failure names it.
			assertNotNull(key(keyId), screen.findPreference(key(keyId)));
		}
		final int newPort = freePort();
		((EditTextPreference) screen.findPreference(key(R.string.setting_port_number_key)))
				.setText(String.valueOf(newPort));
		((CheckBoxPreference) screen.findPreference(key(R.string.setting_use_index_html)))
				.setChecked(true);
		file("index.html", "home page");

		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		SimpleHttpServerHost.step();
		toggle(activity).performClick();
		SimpleHttpServerHost.step();
		assertEquals("home page", get(newPort, "/").body);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void documentRootChooserStoresTheListedFolderOnOkOnly() throws IOException {
		new File(root, "music/live").mkdirs();
		final SimpleHttpServerActivity activity = SimpleHttpServerHost.launch();
		final SettingsFragment screen = settings(activity);
		final ListView preferences = (ListView) screen.getView().findViewById(android.R.id.list);
		// The third preference opens the folder chooser dialog.
		preferences.performItemClick(null, 2, 2);
		// The chooser opens on the storage root; its first entry names that folder with a trailing
		// slash, and each tap on an entry descends into it.
		assertEquals(root.getName() + "/", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("music/", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("live/", dialog().getListView().getAdapter().getItem(0));
		// OK stores the folder whose contents are shown, which is music, not the live entry listed
		// inside it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SimpleHttpServerHost.step();
		final String chosen = new File(root, "music").getAbsolutePath();
		final Preference preference = screen.findPreference(key(R.string.setting_document_root_key));
		assertEquals(chosen, preference.getSharedPreferences().getString(preference.getKey(), null));
		// The summary shows the stored path too.
		assertEquals(chosen, preference.getSummary());

		preferences.performItemClick(null, 2, 2);
		shadowOf(dialog()).clickOnItem(0);
		// Cancel after moving into a folder leaves the stored value as it was.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(chosen, preference.getSharedPreferences().getString(preference.getKey(), null));
	}

	@Test
	public void toggleStartsAndStopsTheServiceWithItsNotificationAndNsd() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// A connected Wi-Fi network is set first, as the service's start reads the network state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final NotificationManager notifications =
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Serves as the lookup key for the registration, matched by name and type.
		final NsdServiceInfo nsd = new NsdServiceInfo();
		nsd.setServiceName("Simple Http Server");
		nsd.setServiceType("_http._tcp");

		final SimpleHttpServerActivity activity = start();
		assertTrue(serving(port));
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("SimpleHttpServer", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("binding on", notification.extras.getString(Notification.EXTRA_TEXT));
		final NsdManager nsdManager = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
		assertNotNull(shadowOf(nsdManager).getRegistrationListener(nsd));

		toggle(activity).performClick();
		SimpleHttpServerHost.step();
		// Switching off must free the port, remove the notification and unregister the NSD
		// service.
		assertTrue(closed(port));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(shadowOf(nsdManager).getRegistrationListener(nsd));
	}

	@Test
	public void portInUseGivesTheToast() throws IOException {
		// Holding the port makes the server's bind fail, which the app reports with a toast.
		try (ServerSocket taken = new ServerSocket(port)) {
			start();
			assertEquals("fail to start server...", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void reloadRestartsTheServerWithNewSettingsOrStartsIt() throws Exception {
		final SimpleHttpServerActivity activity = SimpleHttpServerHost.launch();
		// With no server running, the launch button starts it.
		activity.findViewById(R.id.launch).performClick();
		SimpleHttpServerHost.step();
		assertTrue(serving(port));

		final int newPort = freePort();
		setting(R.string.setting_port_number_key, newPort);
		// With a server running, the button restarts it: it comes up on the new port and the old
		// one is freed.
		activity.findViewById(R.id.launch).performClick();
		SimpleHttpServerHost.step();
		assertTrue(serving(newPort));
		assertTrue(closed(port));
	}

	@Test
	public void launchAtStartSettingStartsTheServer() throws Exception {
		SimpleHttpServerHost.launch();
		// Launching without the setting must leave the port free.
		assertTrue(closed(port));
		// Services are cleared before the second launch, so only the setting can start the server.
		SimpleHttpServerHost.shutdown();
		setting(R.string.setting_launch_key, true);
		SimpleHttpServerHost.launch();
		assertTrue(serving(port));
	}

	private void assertLogShows(SimpleHttpServerActivity activity, String path) throws Exception {
		get(path);
		final TextView log = (TextView) activity.findViewById(R.id.log);
		// Polls up to 100 times, 50 ms apart, about five seconds; step runs the UI work that
		// copies new log lines into the view.
		for (int n = 0; n < 100 && !log.getText().toString().contains("GET " + path); n++) {
			Thread.sleep(50);
			SimpleHttpServerHost.step();
		}
		assertTrue(log.getText().toString().contains("\"GET " + path + " HTTP/1.1\" 404"));
	}

	@Test
	public void servedRequestShowsInTheLogViewWithoutATap() throws Exception {
		final SimpleHttpServerActivity activity = start();
		assertLogShows(activity, "/live-log-check");

		// leaving the main screen ends its log refresher, and the log goes on after it
		final Field timerThread = MainFragment.class.getDeclaredField("timerThread");
		timerThread.setAccessible(true);
		final Thread timer = (Thread) timerThread.get(
				activity.getFragmentManager().findFragmentById(R.id.content));
		// Leaving the main screen must end that thread within five seconds.
		settings(activity);
		timer.join(5000);
		assertFalse(timer.isAlive());
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		SimpleHttpServerHost.step();
		// A new main screen must show lines logged after the first refresher ended.
		assertLogShows(activity, "/after-main-screen-again");
	}
}
