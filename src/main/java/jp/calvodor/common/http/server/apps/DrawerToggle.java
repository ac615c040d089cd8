package jp.calvodor.common.http.server.apps;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * ActionBarDrawerToggle.
 */
final class DrawerToggle extends android.support.v7.a.e {

	final SimpleHttpServerActivity activity;

	/**
	 * activity is kept separately so drawer open and close can refresh its options menu.
	 */
	DrawerToggle(SimpleHttpServerActivity activity, Activity mActivity, DrawerLayout mDrawerLayout) {
		super(mActivity, mDrawerLayout);
		this.activity = activity;
	}

	@Override
	public final void a(View drawerView) {
		super.a(drawerView);
		activity.invalidateOptionsMenu(); // creates call
		// to
		// onPrepareOptionsMenu()
	}

	@Override
	public final void b(View drawerView) {
		super.b(drawerView);
		activity.invalidateOptionsMenu(); // creates call
		// to
		// onPrepareOptionsMenu()
	}

}
