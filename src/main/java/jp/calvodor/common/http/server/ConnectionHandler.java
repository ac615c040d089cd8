/*
 * Serves one bound HTTP server connection on a pool thread. It creates a fresh context, records
 * the remote address when available, then lets the HttpService handle requests one at a time until
 * the connection closes, the thread is interrupted or an error occurs, and finally shuts the
 * connection down.
 */
package jp.calvodor.common.http.server;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

final class ConnectionHandler implements Runnable {

	private final HttpService service;
	private final HttpServerConnection connection;
	private static int connectionCount = 0;

	/**
	 * 接続ハンドラー作成.
	 * @param service
	 * @param connection
	 */
	public ConnectionHandler(HttpService service, HttpServerConnection connection) {
		this.service = service;
		this.connection = connection;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// CHECKSTYLE:OFF
		++connectionCount;
		// A new context per connection, so attributes persist across keep-alive requests on this
		// connection but are never shared with others.
		final HttpContext context = new BasicContext();
		if (connection instanceof DefaultHttpServerConnection) {
			context.setAttribute("remote_address",
					((DefaultHttpServerConnection) connection).getRemoteAddress());
		}

		try {
			while (!Thread.interrupted() && connection.isOpen()) {
				MemoryLogger.log();
				service.handleRequest(connection, context);
				MemoryLogger.log();
			}
		} catch (ConnectionClosedException ex) {
			// 接続が閉じられた
		} catch (IOException ex) {
			// I/O エラー
		} catch (final HttpException ex) {
			// 回復不能なプロトコル違反
		} finally {
			try {
				this.connection.shutdown();
			} catch (final IOException ignore) {
			}
		}
		// CHECKSTYLE:ON
	}

}
