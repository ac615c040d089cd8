/*
 * Plain mutable settings holder: the service fills its public fields from preferences and passes
 * the same instance to the request handlers.
 */
package jp.calvodor.common.http.server.apps;

import jp.calvodor.common.http.server.DigestAuthenticator;

/**
 * サーバ設定値.
 */
public final class ServerConfig {
	public int port = 12345;
	public String documentRoot = null;
	public boolean useDigestAuth = false;
	public DigestAuthenticator digestAuth = null;
	public boolean useContentProvider = false;
	public String contentProvider = null;
	public boolean useIndexHtml = false;

	public ServerConfig() {
	}

}
