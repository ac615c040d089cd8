/*
 * Runs on the fragment's timer thread: it blocks until LogBuffer gets a new line, posts a
 * LogUpdater to the UI handler, then reposts itself, forming a loop.
 */
package jp.calvodor.common.http.server.apps.main;

import android.os.Handler;
import android.widget.TextView;

import jp.calvodor.common.http.server.util.LogBuffer;

final class LogRefresher implements Runnable {

    LogRefresher( final MainFragment fragment, final Handler handler, final TextView textView ) {

        this.fragment = fragment;
        this.handler = handler;
        this.logView = textView;
    }

    final MainFragment fragment;
    final Handler handler;
    final TextView logView;

    public final void run() {

        try {

            LogBuffer.awaitNewLine();
        } catch (InterruptedException e) {

            // An interrupt still falls through to one more update and repost.
            e.printStackTrace();
        }

        handler.post( new LogUpdater( this ) );

        fragment.timerHandler.post( this );
    }
}
