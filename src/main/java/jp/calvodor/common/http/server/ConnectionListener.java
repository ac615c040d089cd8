/*
 * Accepts sockets on a server socket in its own thread and hands each one, bound as an HTTP
 * connection, to a fixed pool of handler threads. The constructor builds the shared HttpService
 * from the handler registry, the response interceptors and the connection parameters. run() loops
 * on accept until the thread is interrupted or accept fails, then shuts the pool down. The socket
 * and executor are public so the owner can close and stop them.
 */
package jp.calvodor.common.http.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.calvodor.common.http.ResponseProcessor;
import jp.calvodor.common.http.SimpleHttpParams;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * 接続リスナー.
 */
public final class ConnectionListener extends Thread {

	private final HttpParams params;
	public final ServerSocket serverSocket;
	private final HttpService service;
	public final ExecutorService executor;

	/**
	 * インスタンス構築.
	 * @param serverSocket {@link ServerSocket}
	 * @param registry {@link HttpRequestHandlerRegistry}
	 */
	public ConnectionListener(ServerSocket serverSocket, HttpRequestHandlerRegistry registry) {
		this.serverSocket = serverSocket;
		params = new SimpleHttpParams();
		// With SO_TIMEOUT at 5000 ms, a connection that sits idle for 5 seconds between requests
		// makes the read fail with an IOException, which ends its handler.
		params
				.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "SimpleHttpServer/1.1");
		final ResponseProcessor processors =
				new ResponseProcessor(new HttpResponseInterceptor[] { new ResponseDate(),
						new ResponseServer(), new ResponseContent(),
						new ResponseConnControl() });
		service =
				new HttpService(processors, new DefaultConnectionReuseStrategy(),
						new DefaultHttpResponseFactory());
		service.setHandlerResolver(registry);
		service.setParams(params);
		// At most 64 connections are served at once; further accepted connections wait in the
		// pool's unbounded queue until a worker is free.
		executor = Executors.newFixedThreadPool(64);
	}

	/**
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		while (!Thread.interrupted()) {
			try {
				// Closing serverSocket from another thread makes this blocking call throw, which
				// ends the loop.
				final Socket socket = serverSocket.accept();
				final DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
				conn.bind(socket, params);

				executor.execute(new ConnectionHandler(service, conn));
			} catch (InterruptedIOException ex) {
				break;
			} catch (IOException e) {
				break;
			}
		}
		executor.shutdown();
	}
}
