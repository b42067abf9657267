/*
 * Holds the outcome of one HTTP call: a success flag, status code, message, headers and body. It
 * also offers static helpers that read, copy or write stream data and close the streams they are
 * given.
 */
package rw.nzeyi.igisoro.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

	/**
	 * Value that InputStream.read returns at end of stream.
	 */
	public static final int EOF = -1;
	public static final int ERROR_CONNECTION_POOL_TIMEOUT = 10;
	public static final int ERROR_CONNECT_TIMEOUT = 11;
	public static final int ERROR_REQUEST_TIMEOUT = 12;

	private boolean success;
	private Integer responseCode;
	private String responseMessage;
	private Map<String, String> responseHeaders;
	private byte[] responseData;

	public HttpResponse(final boolean success, final Integer responseCode, final String responseMessage, final Map<String, String> responseHeaders, final byte[] responseData) {
		this.success = success;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.responseHeaders = responseHeaders;
		this.responseData = responseData;
	}

	/**
	 * Same as the full constructor but leaves responseData null.
	 */
	public HttpResponse(final boolean success, final Integer responseCode, final String responseMessage, final Map<String, String> responseHeaders) {
		this.success = success;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.responseHeaders = responseHeaders;
	}

	/**
	 * Starts with an empty, mutable header map and no body, so getResponseHeaders returns a map
	 * rather than null until setResponseHeaders replaces it.
	 */
	public HttpResponse(final boolean success, final Integer responseCode, final String responseMessage) {
		this.success = success;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.responseHeaders = new HashMap<String, String>();
		this.responseData = null;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(final Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(final String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(final Map<String, String> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setResponseData(final byte[] responseData) {
		this.responseData = responseData;
	}

	/**
	 * Reads up to size bytes and always closes input. A short stream gives a shorter array: size
	 * 100 with 60 bytes available returns 60 bytes. A read error is thrown; any other exception,
	 * including the one for a negative size, is caught and an empty array is returned.
	 */
	public static byte[] toByteArray(final InputStream input, final int size) throws IOException {
		try {
			if (size < 0) {
				throw new IllegalArgumentException("Size must be equal or greater than zero: " + size);
			}

			// A zero size returns an empty array without reading; the finally block still closes
			// input.
			if (size == 0) {
				return new byte[0];
			}

			// fully read it
			final byte[] data = new byte[size];
			int offset = 0;
			// Loops because one read may return fewer bytes than asked for. EOF stops the loop
			// early with offset below size.
			while (offset < size) {
				final int read = input.read(data, offset, size - offset);
				if (read == EOF) {
					break;
				}
				offset += read;
			}

			// When EOF came first, the array is trimmed so its length equals the byte count.
			if (offset != size) {
				final byte[] buffer = new byte[offset];
				System.arraycopy(data, 0, buffer, 0, offset);
				return buffer;
			}

			return data;
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			return new byte[0];
		} finally {
			try {
				input.close();
			} catch (final IOException ignored) {
			}
		}
	}

	/**
	 * Copies byte by byte and returns the count. At EOF before size it returns the bytes copied so
	 * far. A read or write error is thrown; on any other exception it prints the trace and returns 0.
	 * Both streams are closed in every case.
	 */
	public static int copy(final InputStream input, final int size, final OutputStream output) throws IOException {
		try {
			if (size < 0) {
				throw new IllegalArgumentException("Size must be equal or greater than zero: " + size);
			}

			int count = 0;
			// Reads one byte per call. An early EOF returns the count without the flush below,
			// though both streams are still closed.
			while (count < size) {
				final int read = input.read();
				if (read == EOF) {
					return count;
				}

				count++;

				output.write(read);
			}

			output.flush();

			return count;
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				input.close();
			} catch (final IOException ignored) {
			}
			try {
				output.close();
			} catch (final IOException ignored) {
			}
		}
	}

	/**
	 * Writes the whole array and closes output on every path; it returns true only when both the
	 * write and the close succeed. An Exception from the write gives false. Any other Throwable is
	 * rethrown after closing, unless that close fails, in which case false is returned instead.
	 */
	public static boolean write(final OutputStream output, final byte[] data) {
		try {
			output.write(data);
		} catch (final Exception e) {
			try {
				output.close();
			} catch (final Exception e2) {
			}
			return false;
		} catch (final Throwable t) {
			try {
				output.close();
			} catch (final Exception e) {
				return false;
			}
			throw t;
		}

		try {
			output.close();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Like toByteArray but returns null on any exception, such as a read error. So null means the
	 * read failed, while an empty array comes from a zero or negative size or an empty stream.
	 */
	public static byte[] read(final InputStream input, final int size) {
		try {
			return HttpResponse.toByteArray(input, size);
		} catch (final Exception e) {
		}

		return null;
	}

}
