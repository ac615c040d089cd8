/*
 * Per-connection HttpContext that forwards attribute get, set and remove calls to a
 * BasicHttpContext built with no parent, so lookups see only attributes stored in this instance.
 */
package jp.calvodor.common.http.server;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP context that delegates to a {@link BasicHttpContext}.
 */
public final class BasicContext implements HttpContext {

	private final BasicHttpContext context;

	public BasicContext() {
		context = new BasicHttpContext(null);
	}

	@Override
	public final Object getAttribute(String id) {
		return context.getAttribute(id);
	}

	public final Object removeAttribute(String id) {
		return context.removeAttribute(id);
	}

	@Override
	public final void setAttribute(String id, Object obj) {
		context.setAttribute(id, obj);
	}

}
