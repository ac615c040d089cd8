/*
 * Process-wide list of text lines: AccessLogger appends to it and the main screen reads the newest
 * ones through getText. append holds the instance monitor and takes the static lock only long
 * enough to wake waiters, so a waiting thread holds the lock alone and never the monitor.
 */
package jp.calvodor.common.http.server.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is an unbounded in-memory log. Readers block on the static condition until append signals
 * a new line.
 */
public final class LogBuffer {


    private final ArrayList<String> lines = new ArrayList<String>();


    private static final ReentrantLock lock = new ReentrantLock();
    private static final Condition condition = lock.newCondition();
    /**
     * Returns after the next signal from append, or throws InterruptedException if the thread is
     * interrupted.
     */
    public static void awaitNewLine() throws InterruptedException {

        lock.lockInterruptibly();
        try {
            condition.await();
        } finally {
            lock.unlock();
        }
    }


    // singleton
    private static LogBuffer instance = null;
    public static synchronized LogBuffer getInstance() {

        if ( instance == null ) {

            instance = new LogBuffer();
        }
        return instance;
    }

    private LogBuffer() { }

    public final synchronized void append( final String line ) {

        lines.add( line );

        lock.lock();
        condition.signalAll();
        lock.unlock();
    }

    public final synchronized String getText() {

        final int pageSize = 10000;
        // Returns at most the newest 10000 lines, each followed by a newline, or null when there
        // are none.
        return ( lines.size() > 0 )
                ? getRangeText( Math.min( lines.size(), pageSize ) )
                : null;
    }

    private synchronized String getRangeText(final int count ) {

        // Example: with 12000 lines and count 10000, the sublist covers indices 2000 to 11999.
        final List<String> subLines = lines.subList( lines.size() - count, lines.size() );

        final StringBuilder builder = new StringBuilder();
        for ( final String line : subLines ) {

            builder.append( line ).append( "\n" );
        }

        return builder.toString();
    }

}
