/*
 * Holds HTTP parameters in a private BasicHttpParams, forwarding each read, write and removal to
 * it.
 */
package jp.calvodor.common.http;

import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP parameters that delegate to a {@link BasicHttpParams}.
 */
public final class SimpleHttpParams extends AbstractHttpParams {

	private final BasicHttpParams params;

	public SimpleHttpParams() {
		params = new BasicHttpParams();
	}

	@Override
	public final Object getParameter(String name) {
		return params.getParameter(name);
	}

	@Override
	public final HttpParams setParameter(String name, Object value) {
		// Returns this wrapper rather than the inner object, so chained setParameter calls keep
		// working on the wrapper.
		params.setParameter(name, value);
		return this;
	}

	@Override
	public final HttpParams copy() {
		// The copy is the inner BasicHttpParams's own copy, so its type is BasicHttpParams, not
		// this class.
		return params.copy();
	}

	@Override
	public final boolean removeParameter(String name) {
		return params.removeParameter(name);
	}

}
