package jp.calvodor.common.http.server.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import device.MediaStoreProvider;
import jp.calvodor.common.http.server.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's host: the device around the app and the services the app starts and stops. Run as
 * {@code mvn test -Dtest=SimpleHttpServerHost -Dsurefire.failIfNoSpecifiedTests=false
 * -Dhost.root=<folder> -Dhost.seconds=<n>}, with settings as {@code -Dhost.pref.<key>=<value>}.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleHttpServerHost {

	private static final Map<String, ServiceController<? extends Service>> services =
			new LinkedHashMap<>();

	/** Points the device's external storage at the folder and adds the device's media store. */
	public static void device(File root) {
		ShadowEnvironment.setExternalStorageDirectory(root.getAbsoluteFile().toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** Writes a setting to the default SharedPreferences, as the settings screen does. */
	public static void setting(String key, Object value) {
		final SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		editor.commit();
	}

	/** Launches the app as its launcher does. */
	public static SimpleHttpServerActivity launch() {
		final SimpleHttpServerActivity activity =
				Robolectric.buildActivity(SimpleHttpServerActivity.class).setup().get();
		step();
		return activity;
	}

	/**
	 * One turn of the host: runs the posted UI work, destroys the services the app stopped and
	 * creates the ones it started (and destroys those that stop themselves), and lists those
	 * running to ActivityManager.
	 */
	@SuppressWarnings("unchecked")
	public static void step() {
		final Application app = RuntimeEnvironment.getApplication();
		final ShadowApplication shadowApp = shadowOf(app);
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null;) {
			final ServiceController<? extends Service> service =
					services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null;) {
			final String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				try {
					services.put(name, Robolectric.buildService(
							(Class<? extends Service>) Class.forName(name), intent).create());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			final Service service = services.get(name).startCommand(0, 1).get();
			if (shadowOf(service).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		listRunning();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void listRunning() {
		final Application app = RuntimeEnvironment.getApplication();
		final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (final String name : services.keySet()) {
			final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running);
	}

	/** Destroys the services still running, as the device does when the app goes. */
	public static void shutdown() {
		for (final ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		listRunning();
	}

	/** The start: serves the folder for the given seconds and prints each new log line. */
	@Test
	public void run() throws InterruptedException {
		device(new File(System.getProperty("host.root", ".")));
		for (final String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("host.pref.")) {
				final String value = System.getProperty(name);
				setting(name.substring("host.pref.".length()),
						value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
			}
		}
		final SimpleHttpServerActivity activity = launch();
		final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleService);
		if (!toggle.isChecked()) {
			toggle.performClick();
		}
		step();
		System.out.println("http://127.0.0.1:" + PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(activity.getString(R.string.setting_port_number_key), "12345") + "/");
		final TextView log = (TextView) activity.findViewById(R.id.log);
		int printed = 0;
		final long end = System.currentTimeMillis()
				+ 1000L * Long.parseLong(System.getProperty("host.seconds", "60"));
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			step();
			final String[] lines = log.getText().toString().split("\n");
			for (; printed < lines.length && !lines[printed].isEmpty(); printed++) {
				System.out.println(lines[printed]);
			}
		}
		toggle.performClick();
		step();
		System.out.println("stopped");
	}
}
