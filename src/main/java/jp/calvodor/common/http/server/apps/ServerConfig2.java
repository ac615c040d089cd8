package jp.calvodor.common.http.server.apps;

import jp.calvodor.common.http.server.DigestAuthenticator;

/**
 * サーバ設定値 as the service and the request handlers read it, taken from a {@link ServerConfig}.
 */
public final class ServerConfig2 {
	public final int port;
	public final String rootPath;
	public final boolean requireAuth;
	public final DigestAuthenticator authenticator;
	public final boolean aliasEnabled;
	public final String alias;
	public final boolean serveIndexHtml;

	public ServerConfig2(ServerConfig config) {
		port = config.port;
		rootPath = config.documentRoot;
		requireAuth = config.useDigestAuth;
		authenticator = config.digestAuth;
		aliasEnabled = config.useContentProvider;
		alias = config.contentProvider;
		serveIndexHtml = config.useIndexHtml;
	}

}
