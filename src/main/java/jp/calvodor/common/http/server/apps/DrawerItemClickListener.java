/*
 * Swaps the activity's content fragment when a drawer entry is tapped and closes the drawer
 * afterwards.
 */
package jp.calvodor.common.http.server.apps;

import android.view.View;
import android.widget.AdapterView;

import jp.calvodor.common.http.server.R;
import jp.calvodor.common.http.server.apps.main.MainFragment;
import jp.calvodor.common.http.server.apps.main.SettingsFragment;

/**
 * ドロワーリストクリックリスナー.
 */
final class DrawerItemClickListener implements AdapterView.OnItemClickListener {

	final SimpleHttpServerActivity activity;

	DrawerItemClickListener(SimpleHttpServerActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// CHECKSTYLE:OFF
		switch (position) {
			// Positions 0 and 1 follow the order of the entries the activity puts in the drawer
			// adapter; any other position does nothing.
			case 0:
				// commitAllowingStateLoss does not throw if the activity has already saved its
				// state, but the swap may then be lost on restore.
				activity.getFragmentManager().beginTransaction()
						.replace(R.id.content, new MainFragment(),
								MainFragment.class.getSimpleName())
						.commitAllowingStateLoss();
				// The drawer layout is null when the current layout has none, so closing is
				// skipped.
				if (activity.drawerLayout != null) {
					activity.drawerLayout.closeDrawers();
				}
				break;
			case 1:
				activity.getFragmentManager().beginTransaction()
						.replace(R.id.content, new SettingsFragment(),
								SettingsFragment.class.getSimpleName())
						.commitAllowingStateLoss();
				if (activity.drawerLayout != null) {
					activity.drawerLayout.closeDrawers();
				}
				break;
			default:
				break;
		}
		// CHECKSTYLE:ON
	}

}
