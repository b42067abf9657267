/*
 * A pooling connection manager that stamps connection timings into the HttpContext. It reports
 * them to the target host's HostStats, held by the ManagedHttpClient singleton. connect records
 * the connect attempt, performs the connect, then records the send time, so HostStats sees
 * onConnectAttempt before onSendRequest. requestConnection wraps each pool request in a
 * PivotConnectionRequest.
 */
package rw.nzeyi.igisoro.http;

import cz.msebera.android.httpclient.HttpClientConnection;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.conn.DnsResolver;
import cz.msebera.android.httpclient.conn.HttpConnectionFactory;
import cz.msebera.android.httpclient.conn.ManagedHttpClientConnection;
import cz.msebera.android.httpclient.conn.SchemePortResolver;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PivotPoolingHttpClientConnectionManager extends PoolingHttpClientConnectionManager {

	public PivotPoolingHttpClientConnectionManager() {
		super();
	}

	public PivotPoolingHttpClientConnectionManager(final long timeout, final TimeUnit unit) {
		super(timeout, unit);
	}

	public PivotPoolingHttpClientConnectionManager(final Registry<ConnectionSocketFactory> socketFactoryRegistry) {
		super(socketFactoryRegistry);
	}

	public PivotPoolingHttpClientConnectionManager(final Registry<ConnectionSocketFactory> socketFactoryRegistry, final DnsResolver dnsResolver) {
		super(socketFactoryRegistry, dnsResolver);
	}

	public PivotPoolingHttpClientConnectionManager(final Registry<ConnectionSocketFactory> socketFactoryRegistry, final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory) {
		super(socketFactoryRegistry, connFactory);
	}

	public PivotPoolingHttpClientConnectionManager(final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory) {
		super(connFactory);
	}

	public PivotPoolingHttpClientConnectionManager(final Registry<ConnectionSocketFactory> socketFactoryRegistry, final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory, final DnsResolver dnsResolver) {
		super(socketFactoryRegistry, connFactory, dnsResolver);
	}

	public PivotPoolingHttpClientConnectionManager(final Registry<ConnectionSocketFactory> socketFactoryRegistry, final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory, final SchemePortResolver schemePortResolver, final DnsResolver dnsResolver, final long timeToLive, final TimeUnit tunit) {
		super(socketFactoryRegistry, connFactory, schemePortResolver, dnsResolver, timeToLive, tunit);
	}

	@Override
	public void connect(final HttpClientConnection conn, final HttpRoute route, final int connectTimeout, final HttpContext context) throws IOException {
		// The time is stored in the context before the HostStats call because onSendRequest later
		// reads _p_connect_attempt to measure the connect phase.
		final long connectAttempt = System.currentTimeMillis();

		context.setAttribute("_p_connect_attempt", connectAttempt);
		ManagedHttpClient.instance().getHostStats(route.getTargetHost()).onConnectAttempt(connectAttempt, context);

		// If the connect throws, the exception propagates and onSendRequest is not reached for
		// this request.
		super.connect(conn, route, connectTimeout, context);

		final long sendRequest = System.currentTimeMillis();

		// HostStats.onResponseReceived reads _p_send_request as the start of the socket phase.
		context.setAttribute("_p_send_request", sendRequest);
		ManagedHttpClient.instance().getHostStats(route.getTargetHost()).onSendRequest(sendRequest, context);
	}

	@Override
	public void routeComplete(final HttpClientConnection conn, final HttpRoute route, final HttpContext context) throws IOException {
		// Refreshes _p_send_request after the route completes, so the socket phase measured later
		// starts from this point; no HostStats callback is made here.
		super.routeComplete(conn, route, context);

		final long sendRequest = System.currentTimeMillis();

		context.setAttribute("_p_send_request", sendRequest);
	}

	@Override
	public PivotConnectionRequest requestConnection(final HttpRoute route, final Object state) {
		// The super call does the pooling; the wrapper only forwards to it.
		return new PivotConnectionRequest(super.requestConnection(route, state));
	}

}
