/*
 * Runs on the UI thread through the refresher's handler and copies LogBuffer's latest text into
 * the refresher's log view.
 */
package jp.calvodor.common.http.server.apps.main;

import jp.calvodor.common.http.server.util.LogBuffer;

final class LogUpdater implements Runnable {

    LogUpdater(LogRefresher refresher) {
        this.refresher = refresher;
    }

    private final LogRefresher refresher;

    public final void run() {

        refresher.logView.setText( LogBuffer.getInstance().getText() );
    }
}
