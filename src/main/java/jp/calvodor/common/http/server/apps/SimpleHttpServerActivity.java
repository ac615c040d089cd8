/*
 * Main screen with an optional navigation drawer. onCreate builds the drawer, its two-entry list
 * and the toggle, shows the main fragment, and starts the server service when the launch
 * preference is on. The drawer layout and toggle are created together and stay null when the
 * layout has no drawer, so each later callback checks the layout first. The listener and runnable
 * helpers read these package-private fields.
 */
package jp.calvodor.common.http.server.apps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.calvodor.common.http.server.R;
import jp.calvodor.common.http.server.apps.main.MainFragment;

/**
 * Main View.
 */
public class SimpleHttpServerActivity extends ActionBarActivity {

	/** ドロワーレイアウト. */
	DrawerLayout drawerLayout;
	/** ドロワーリスト. */
	private ListView drawerList;
	/** ActionBarDrawerToggle. */
	ActionBarDrawerToggle drawerToggle;

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checking only the layout is enough because the toggle is created exactly when the layout
		// is found.
		if (drawerLayout != null) {
			// ドロワートグルの表示を更新
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			// ドロワーの影を設定
			final Drawable shadow = drawerLayout.getResources().getDrawable(R.drawable.drawer_shadow);
			drawerLayout.setDrawerShadow(shadow, GravityCompat.START);
			drawerToggle =
					new DrawerToggle(this, this, drawerLayout);
		}

		drawerList = (ListView) findViewById(R.id.left_drawer);
		// The entry order must match the position cases in DrawerItemClickListener: 0 opens the
		// main fragment, 1 the settings.
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] { "MAIN", "SETTING" }));
		drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

		// Shows the home indicator that the drawer toggle responds to in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The main fragment is shown on each creation, replacing any fragment restored in
		// R.id.content.
		getFragmentManager().beginTransaction()
				.replace(R.id.content, new MainFragment(),
						MainFragment.class.getSimpleName())
				.commitAllowingStateLoss();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The launch setting defaults to false, so the server starts here only when it was
		// switched on.
		if (prefs.getBoolean(getString(R.string.setting_launch_key), false)) {
			startService(new Intent(this, SimpleHttpServerService.class));
		}
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		boolean handled = false;
		if (drawerLayout != null) {
			// Only the home button is taken over for the drawer; other items fall through to the
			// superclass.
			// ホームボタンでドロワーを開閉
			if (drawerToggle.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		if (handled) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerLayout != null) {
			// Posted so syncState runs on the UI thread after the current message, once the
			// drawer's restored state is in place.
			drawerLayout.post(new SyncStateRunnable(this));
		}
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (drawerLayout != null) {
			drawerLayout.isDrawerOpen(drawerList);
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
