/*
 * Times one request's phases. onStart resets everything, and each later event sets overallTime to
 * the time elapsed since start. Each event derives its own phase by subtracting the phases already
 * recorded, while status moves through HttpState. The event methods are synchronized; the plain
 * getters and setters are not.
 */
package rw.nzeyi.igisoro.http;

/**
 * Timings of one request in ms from start. Example: start 1000, connect at 1200 gives pool 200;
 * send at 1500 gives connect 1500 - 1000 - 200 = 300. A response at 2500 gives overall 1500 and
 * response 1500 - 200 - 300 = 1000.
 */
public class RequestStats {

	/**
	 * Zero until onStart, so events before it measure from time zero.
	 */
	private long start = 0L;
	private long connReqPoolTime = 0L;
	private long connectTime = 0L;
	private long responseTime = 0L;
	private long overallTime = 0L;
	/**
	 * Starts pending on the pool, which onStart also restores.
	 */
	private HttpState status = HttpState.CONN_REQ_POOL_PENDING;

	public synchronized void onStart(final long startTime) {
		this.start = startTime;
		this.connReqPoolTime = 0L;
		this.connectTime = 0L;
		this.responseTime = 0L;
		this.overallTime = 0L;
		this.status = HttpState.CONN_REQ_POOL_PENDING;
	}

	/**
	 * The whole elapsed time counts as pool wait; the later phases are zeroed since they never
	 * began.
	 */
	public synchronized void onConnReqPoolTimeout(final long time) {
		this.connReqPoolTime = (this.overallTime = (time - this.start));
		this.connectTime = 0L;
		this.responseTime = 0L;
		this.status = HttpState.CONN_REQ_POOL_FAILED;
	}

	/**
	 * Same pool time formula as a timeout, but leaves the request pending on connect.
	 */
	public synchronized void onConnectAttempt(final long time) {
		this.connReqPoolTime = (this.overallTime = (time - this.start));
		this.connectTime = 0L;
		this.responseTime = 0L;
		this.status = HttpState.CONNECT_PENDING;
	}

	/**
	 * Example: start 1000, pool 200 and a failure at 1700 give overall 700 and connect 500.
	 */
	public synchronized void onConnectFailure(final long time) {
		this.connectTime = (this.overallTime = (time - this.start)) - this.connReqPoolTime;
		this.responseTime = 0L;
		this.status = HttpState.CONNECT_FAILED;
	}

	public synchronized void onSendRequest(final long time) {
		this.connectTime = (this.overallTime = (time - this.start)) - this.connReqPoolTime;
		this.responseTime = 0L;
		this.status = HttpState.RESPONSE_PENDING;
	}

	public synchronized void onResponseReceived(final long time) {
		this.responseTime = (this.overallTime = (time - this.start)) - this.connReqPoolTime - this.connectTime;
		this.status = HttpState.RESPONSE_SUCCESS;
	}

	/**
	 * Measured like a received response, so responseTime is the wait until the timeout was
	 * reported.
	 */
	public synchronized void onResponseTimeout(final long time) {
		this.responseTime = (this.overallTime = (time - this.start)) - this.connReqPoolTime - this.connectTime;
		this.status = HttpState.RESPONSE_FAILED;
	}

	public long getStart() {
		return this.start;
	}

	public void setStart(final long start) {
		this.start = start;
	}

	public long getConnReqPoolTime() {
		return this.connReqPoolTime;
	}

	public void setConnReqPoolTime(final long connReqPoolTime) {
		this.connReqPoolTime = connReqPoolTime;
	}

	public long getConnectTime() {
		return this.connectTime;
	}

	public void setConnectTime(final long connectTime) {
		this.connectTime = connectTime;
	}

	public long getResponseTime() {
		return this.responseTime;
	}

	public void setResponseTime(final long responseTime) {
		this.responseTime = responseTime;
	}

	public long getOverallTime() {
		return this.overallTime;
	}

	public void setOverallTime(final long overallTime) {
		this.overallTime = overallTime;
	}

	public HttpState getStatus() {
		return this.status;
	}

	public void setStatus(final HttpState status) {
		this.status = status;
	}

}
