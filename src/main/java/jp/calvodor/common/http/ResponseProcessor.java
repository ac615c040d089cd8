/*
 * Runs HTTP messages through a BasicHttpProcessor that holds only the response interceptors given
 * at construction. Both process methods hand the message and context straight to it, so requests
 * meet no interceptors of their own.
 */
package jp.calvodor.common.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;

/**
 * HTTP processor made of response interceptors only; delegates to a {@link BasicHttpProcessor}.
 */
public final class ResponseProcessor implements HttpProcessor {

	private final BasicHttpProcessor processor;

	/**
	 * Interceptors are added in array order, and the processor runs them in that order; an empty
	 * array gives a processor that does nothing.
	 */
	public ResponseProcessor(HttpResponseInterceptor[] interceptors) {
		processor = new BasicHttpProcessor();
		for (final HttpResponseInterceptor interceptor : interceptors) {
			processor.addResponseInterceptor(interceptor);
		}
	}

	@Override
	public final void process(HttpRequest request, HttpContext context) throws HttpException,
			IOException {
		processor.process(request, context);
	}

	@Override
	public final void process(HttpResponse response, HttpContext context) throws HttpException,
			IOException {
		processor.process(response, context);
	}

}
