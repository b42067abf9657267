/*
 * Keeps running statistics for one host's requests, split into three phases: waiting for a pooled
 * connection, connecting, and waiting for the response, plus the whole request. The on* callbacks
 * follow one request in order: onStart, then onConnectAttempt, then onSendRequest, then
 * onResponseReceived. onConnReqPoolTimeout, onConnectFailure or onResponseTimeout can end the
 * request early. Each callback reads the request start and type from the HttpContext, then feeds
 * HicItem counters and RequestStats timings. Per-type maps mirror the global counters for each
 * request type. All callbacks are synchronized on the instance, and expired() tells when the
 * window opened at start has outlasted hicInterval.
 */
package rw.nzeyi.igisoro.http;

import cz.msebera.android.httpclient.protocol.HttpContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostStats {

	/**
	 * HicItem per request type for the socket phase. It is seeded from the configured per-type
	 * socket timeouts, and onSendRequest extends it for types first seen at runtime.
	 */
	private Map<Integer, HicItem> socketRequestPerType = new HashMap<Integer, HicItem>();

	/**
	 * HicItem per request type for the whole request. Its timeout is the sum of the pool, connect
	 * and socket timeouts, using the type's own socket timeout.
	 */
	private Map<Integer, HicItem> overallRequestPerType = new HashMap<Integer, HicItem>();

	// Shared with copies, which write it under their own lock.
	private Map<Integer, RequestStats> lastRequestPerType = new ConcurrentHashMap<Integer, RequestStats>();

	/**
	 * Opening of the statistics window; expired() measures from here, and only setStart moves it.
	 */
	private long start = System.currentTimeMillis();

	private long hicInterval; // MS

	/**
	 * Counts waits for a pooled connection. Its attempt count gates onConnReqPoolTimeout and
	 * onConnectAttempt.
	 */
	private HicItem connReq;

	/**
	 * Counts connection attempts. Its attempt count gates onConnectFailure and onSendRequest.
	 */
	private HicItem connectAttempt;

	/**
	 * Counts sent requests awaiting a response. Its attempt count gates onResponseTimeout and
	 * onResponseReceived.
	 */
	private HicItem socketRequest;

	/**
	 * Counts whole requests from onStart to the response or the first failure.
	 */
	private HicItem overallRequest;

	/**
	 * Timings of the latest request of any type. Every callback that passes its guard updates it,
	 * whichever request the context belongs to.
	 */
	private RequestStats lastRequest;

	public HostStats(final HostConfig config) {
		this.hicInterval = config.getHicInterval();

		this.connReq = new HicItem(config.getConnectionRequestTimeout());
		this.connectAttempt = new HicItem(config.getConnectTimeout());
		this.socketRequest = new HicItem(config.getSocketTimeout());
		// The whole-request timeout is the sum of the three phase timeouts, e.g. 1000 + 2000 +
		// 5000 gives 8000.
		this.overallRequest = new HicItem(config.getConnectionRequestTimeout() + config.getConnectTimeout()
				+ config.getSocketTimeout());

		this.lastRequest = new RequestStats();

		// Each configured type gets its RequestStats and both HicItems up front, so the per-type
		// updates in the failure and response callbacks find them.
		for (final Integer type : config.getSocketTimeoutPerType().keySet()) {
			this.lastRequestPerType.put(type, new RequestStats());

			this.socketRequestPerType.put(type, new HicItem(config.getSocketTimeoutPerType().get(type)));

			// Same sum as the overall item but with the type's own socket timeout, e.g. 1000 +
			// 2000 + 9000 gives 12000.
			this.overallRequestPerType.put(type,
					new HicItem(config.getConnectionRequestTimeout() + config.getConnectTimeout()
							+ config.getSocketTimeoutPerType().get(type)));
		}
	}

	/**
	 * Builds a copy whose HicItems are built from the source's through the HicItem constructor
	 * that takes one. lastRequest and lastRequestPerType are the very same objects as the
	 * source's, so later callbacks on either instance show up in both. start is not taken over, so
	 * the copy's window opens when the copy is made.
	 */
	public HostStats(final HostStats hostStats) {
		this.hicInterval = hostStats.getHicInterval();

		this.connReq = new HicItem(hostStats.getConnReq());
		this.connectAttempt = new HicItem(hostStats.getConnectAttempt());
		this.socketRequest = new HicItem(hostStats.getSocketRequest());
		this.overallRequest = new HicItem(hostStats.getOverallRequest());

		this.lastRequest = hostStats.getLastRequest();
		this.lastRequestPerType = hostStats.getLastRequestPerType();

		// The source's callbacks add types under its lock, so the copy holds it too.
		synchronized (hostStats) {
			for (final Integer type : hostStats.getSocketRequestPerType().keySet()) {
				this.socketRequestPerType.put(type, new HicItem(hostStats.getSocketRequestPerType().get(type)));
			}

			for (final Integer type : hostStats.getOverallRequestPerType().keySet()) {
				this.overallRequestPerType.put(type, new HicItem(hostStats.getOverallRequestPerType().get(type)));
			}
		}
	}

	/**
	 * True once more than hicInterval ms have passed since start; exactly hicInterval elapsed does
	 * not yet count as expired.
	 */
	public boolean expired() {
		return ((System.currentTimeMillis() - this.start) > this.hicInterval);
	}

	public long getStart() {
		return this.start;
	}

	public void setStart(final long start) {
		this.start = start;
	}

	public long getHicInterval() {
		return this.hicInterval;
	}

	public void setHicInterval(final long hicInterval) {
		this.hicInterval = hicInterval;
	}

	public HicItem getConnReq() {
		return this.connReq;
	}

	public void setConnReq(final HicItem connReq) {
		this.connReq = connReq;
	}

	public HicItem getConnectAttempt() {
		return this.connectAttempt;
	}

	public void setConnectAttempt(final HicItem connectAttempt) {
		this.connectAttempt = connectAttempt;
	}

	public HicItem getSocketRequest() {
		return this.socketRequest;
	}

	public void setSocketRequest(final HicItem socketRequest) {
		this.socketRequest = socketRequest;
	}

	public HicItem getOverallRequest() {
		return this.overallRequest;
	}

	public void setOverallRequest(final HicItem overallRequest) {
		this.overallRequest = overallRequest;
	}

	public Map<Integer, HicItem> getSocketRequestPerType() {
		return this.socketRequestPerType;
	}

	public void setSocketRequestPerType(final Map<Integer, HicItem> socketRequestPerType) {
		this.socketRequestPerType = socketRequestPerType;
	}

	public Map<Integer, HicItem> getOverallRequestPerType() {
		return this.overallRequestPerType;
	}

	public void setOverallRequestPerType(final Map<Integer, HicItem> overallRequestPerType) {
		this.overallRequestPerType = overallRequestPerType;
	}

	/**
	 * Opens a request. It resets lastRequest to startTime and resets the type's RequestStats to
	 * the context's _p_start. It then counts an attempt on connReq, overallRequest and the type's
	 * overall item.
	 */
	public synchronized void onStart(final long startTime, final HttpContext context) {
		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");

		this.lastRequest.onStart(startTime);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		requestStats.onStart(start);

		this.connReq.onAttempt();
		this.overallRequest.onAttempt();

		HicItem overallRequestPerType = this.overallRequestPerType.get(type);
		// A type missing from the config gets an overall item sized from the current phase
		// timeouts, which means the default socket timeout.
		if (overallRequestPerType == null) {
			overallRequestPerType = new HicItem(
					this.connReq.getTimeout() + this.connectAttempt.getTimeout() + this.socketRequest.getTimeout());
			this.overallRequestPerType.put(type, overallRequestPerType);
		}
		overallRequestPerType.onAttempt();
	}

	public synchronized void onConnReqPoolTimeout(final long time, final HttpContext context) {
		// When connReq reports no attempts yet, the event is dropped before anything changes.
		if (this.connReq.getTotalAttempt() < 1) {
			return;
		}

		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");

		this.lastRequest.onConnReqPoolTimeout(time);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		// The type's entry is only updated when its start matches this request's start. If a newer
		// request of the same type has since reset the entry through onStart, this older request's
		// event is skipped. lastRequest above is updated either way.
		if (requestStats.getStart() == start) {
			requestStats.onConnReqPoolTimeout(time);
		}

		// A pool timeout fails connReq and the whole request, plus the type's overall item if one
		// exists.
		this.connReq.onFailure();
		this.overallRequest.onFailure();

		final HicItem overallRequestPerType = this.overallRequestPerType.get(type);
		if (overallRequestPerType != null) {
			overallRequestPerType.onFailure();
		}
	}

	/**
	 * Ends the pool wait. connReq gets a success spanning from the request start to time, and a
	 * connect attempt is counted, which lets onConnectFailure and onSendRequest proceed.
	 */
	public synchronized void onConnectAttempt(final long time, final HttpContext context) {
		if (this.connReq.getTotalAttempt() < 1) {
			return;
		}

		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");

		this.lastRequest.onConnectAttempt(time);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		if (requestStats.getStart() == start) {
			requestStats.onConnectAttempt(time);
		}

		this.connReq.onSuccess(start, time);

		this.connectAttempt.onAttempt();
	}

	public synchronized void onConnectFailure(final long time, final HttpContext context) {
		// Dropped when no connect attempt has been counted yet.
		if (this.connectAttempt.getTotalAttempt() < 1) {
			return;
		}

		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");

		this.lastRequest.onConnectFailure(time);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		if (requestStats.getStart() == start) {
			requestStats.onConnectFailure(time);
		}

		// Fails connectAttempt, overallRequest and the type's overall item. connReq keeps the
		// success recorded by onConnectAttempt.
		this.connectAttempt.onFailure();

		this.overallRequest.onFailure();

		final HicItem overallRequestPerType = this.overallRequestPerType.get(type);
		if (overallRequestPerType != null) {
			overallRequestPerType.onFailure();
		}
	}

	/**
	 * Marks the connection as made and the request as sent, then counts a socket attempt both
	 * globally and for the type.
	 */
	public synchronized void onSendRequest(final long time, final HttpContext context) {
		if (this.connectAttempt.getTotalAttempt() < 1) {
			return;
		}

		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");
		final Long connectAttempt = (Long) context.getAttribute("_p_connect_attempt");

		this.lastRequest.onSendRequest(time);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		if (requestStats.getStart() == start) {
			requestStats.onSendRequest(time);
		}

		// When _p_connect_attempt holds the connect start, the success covers that span up to
		// time; without it, the success is recorded with no times.
		if (connectAttempt != null) {
			this.connectAttempt.onSuccess(connectAttempt, time);
		} else {
			this.connectAttempt.onSuccess();
		}

		this.socketRequest.onAttempt();

		HicItem socketRequestPerType = this.socketRequestPerType.get(type);
		// A type missing from the config gets a socket item with the default socket timeout.
		if (socketRequestPerType == null) {
			socketRequestPerType = new HicItem(this.socketRequest.getTimeout());
			this.socketRequestPerType.put(type, socketRequestPerType);
		}
		socketRequestPerType.onAttempt();
	}

	/**
	 * Fails socketRequest and overallRequest, plus the type's socket and overall items where they
	 * exist.
	 */
	public synchronized void onResponseTimeout(final long time, final HttpContext context) {
		if (this.socketRequest.getTotalAttempt() < 1) {
			return;
		}

		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");

		this.lastRequest.onResponseTimeout(time);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		if (requestStats.getStart() == start) {
			requestStats.onResponseTimeout(time);
		}

		this.socketRequest.onFailure();

		final HicItem socketRequestPerType = this.socketRequestPerType.get(type);
		if (socketRequestPerType != null) {
			socketRequestPerType.onFailure();
		}

		this.overallRequest.onFailure();

		final HicItem overallRequestPerType = this.overallRequestPerType.get(type);
		if (overallRequestPerType != null) {
			overallRequestPerType.onFailure();
		}
	}

	/**
	 * Completes a request. The socket phase succeeds from the send time in _p_send_request, or
	 * with no times when that attribute is absent. The whole request succeeds from _p_start to
	 * time, both globally and for the type.
	 */
	public synchronized void onResponseReceived(final long time, final HttpContext context) {
		if (this.socketRequest.getTotalAttempt() < 1) {
			return;
		}

		final Long start = (Long) context.getAttribute("_p_start");
		final Integer type = (Integer) context.getAttribute("_p_type");
		final Long sendRequest = (Long) context.getAttribute("_p_send_request");

		this.lastRequest.onResponseReceived(time);

		RequestStats requestStats = this.lastRequestPerType.get(type);
		if (requestStats == null) {
			requestStats = new RequestStats();
			this.lastRequestPerType.put(type, requestStats);
		}
		if (requestStats.getStart() == start) {
			requestStats.onResponseReceived(time);
		}

		if (sendRequest != null) {
			this.socketRequest.onSuccess(sendRequest, time);

			final HicItem socketRequestPerType = this.socketRequestPerType.get(type);
			if (socketRequestPerType != null) {
				socketRequestPerType.onSuccess(sendRequest, time);
			}
		} else {
			this.socketRequest.onSuccess();

			final HicItem socketRequestPerType = this.socketRequestPerType.get(type);
			if (socketRequestPerType != null) {
				socketRequestPerType.onSuccess();
			}
		}

		this.overallRequest.onSuccess(start, time);

		final HicItem overallRequestPerType = this.overallRequestPerType.get(type);
		if (overallRequestPerType != null) {
			overallRequestPerType.onSuccess(start, time);
		}
	}

	public RequestStats getLastRequest() {
		return this.lastRequest;
	}

	public void setLastRequest(final RequestStats lastRequest) {
		this.lastRequest = lastRequest;
	}

	public Map<Integer, RequestStats> getLastRequestPerType() {
		return this.lastRequestPerType;
	}

	public void setLastRequestPerType(final Map<Integer, RequestStats> lastRequestPerType) {
		this.lastRequestPerType = lastRequestPerType;
	}

}
