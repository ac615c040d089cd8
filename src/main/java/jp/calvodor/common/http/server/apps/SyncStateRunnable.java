/*
 * Posted from onPostCreate to call syncState on the activity's drawer toggle, which must be
 * non-null when it runs.
 */
package jp.calvodor.common.http.server.apps;

/**
 * SyncState{@link Runnable}.
 */
final class SyncStateRunnable implements Runnable {

	final SimpleHttpServerActivity activity;

	SyncStateRunnable(SimpleHttpServerActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.drawerToggle.syncState();
	}

}
