/*
 * Drawer toggle bound to the activity's drawer layout. After the base handling, it invalidates the
 * activity's options menu whenever the drawer finishes opening or closing.
 */
package jp.calvodor.common.http.server.apps;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import jp.calvodor.common.http.server.R;

/**
 * ActionBarDrawerToggle.
 */
final class DrawerToggle extends ActionBarDrawerToggle {

	final SimpleHttpServerActivity activity;

	DrawerToggle(SimpleHttpServerActivity activity, Activity mActivity, DrawerLayout mDrawerLayout) {
		// The two string resources are the accessibility descriptions for the open and closed
		// states.
		super(mActivity, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		activity.invalidateOptionsMenu(); // creates call
		// to
		// onPrepareOptionsMenu()
	}

	@Override
	public final void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		activity.invalidateOptionsMenu(); // creates call
		// to
		// onPrepareOptionsMenu()
	}

}
