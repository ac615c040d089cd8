/*
 * Preference screen built entirely from the httpserver_settings XML resource, loaded once when the
 * fragment is created.
 */
package jp.calvodor.common.http.server.apps.main;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.calvodor.common.http.server.R;

public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate( savedInstanceState );

		addPreferencesFromResource( R.xml.httpserver_settings );
	}
}
