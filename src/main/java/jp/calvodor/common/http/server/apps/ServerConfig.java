package jp.calvodor.common.http.server.apps;

import jp.calvodor.common.http.server.DigestAuthenticator;

/**
 * サーバ設定値.
 */
public final class ServerConfig {
	/**
	 * Default port 12345, the same as the preference fallback.
	 */
	int port = 12345;
	String documentRoot = null;
	boolean useDigestAuth = false;
	DigestAuthenticator digestAuth = null;
	boolean useContentProvider = false;
	String contentProvider = null;
	boolean useIndexHtml = false;

	public ServerConfig() {
	}

}
