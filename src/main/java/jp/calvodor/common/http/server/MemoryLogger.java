/*
 * Stores the runtime's current free memory in a static field on each log() call, overwriting the
 * previous value.
 */
package jp.calvodor.common.http.server;

public class MemoryLogger {

	static final String TAG = MemoryLogger.class.getSimpleName();
	static long lastFreeMemory = Runtime.getRuntime().totalMemory();

	public MemoryLogger() {
	}

	static void log() {
		final Runtime rt = Runtime.getRuntime();
		// 前回の空きメモリ量を更新
		lastFreeMemory = rt.freeMemory();
	}
}
