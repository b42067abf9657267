/*
 * Wraps a ConnectionRequest from the pooling manager and forwards get and cancel to it unchanged.
 * The wrapped request's timeouts, interrupts and pool-timeout exception therefore reach the caller
 * as they are.
 */
package rw.nzeyi.igisoro.http;

import cz.msebera.android.httpclient.HttpClientConnection;
import cz.msebera.android.httpclient.conn.ConnectionPoolTimeoutException;
import cz.msebera.android.httpclient.conn.ConnectionRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class PivotConnectionRequest implements ConnectionRequest {

	/**
	 * The wrapped request; setRequest swaps it, and get and cancel always use the current one.
	 */
	private ConnectionRequest request;

	public PivotConnectionRequest(final ConnectionRequest request) {
		this.request = request;
	}

	public ConnectionRequest getRequest() {
		return this.request;
	}

	public void setRequest(final ConnectionRequest request) {
		this.request = request;
	}

	public PivotConnectionRequest(final ConnectionRequest request, final HttpContext context) {
		this.request = request;
	}

	@Override
	public HttpClientConnection get(final long timeout, final TimeUnit timeUnit) throws InterruptedException, ExecutionException, ConnectionPoolTimeoutException {
		return this.request.get(timeout, timeUnit);
	}

	@Override
	public boolean cancel() {
		return this.request.cancel();
	}

}
