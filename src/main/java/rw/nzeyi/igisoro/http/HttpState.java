/*
 * Phases a tracked request passes through: pending, failed or successful.
 */
package rw.nzeyi.igisoro.http;

public enum HttpState {

	CONN_REQ_POOL_PENDING,
	CONN_REQ_POOL_FAILED,
	CONNECT_PENDING,
	CONNECT_FAILED,
	RESPONSE_PENDING,
	RESPONSE_FAILED,
	RESPONSE_SUCCESS

}
