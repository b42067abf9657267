/*
 * A single shared hostname verifier that accepts any host in its name set outright. Every other
 * host is checked against the certificate's names with strict rules.
 */
package rw.nzeyi.igisoro.http;

import cz.msebera.android.httpclient.conn.ssl.AbstractVerifier;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

public class MultiNamedHostnameVerifier extends AbstractVerifier {

	private static MultiNamedHostnameVerifier instance;

	private final Set<String> names;

	private MultiNamedHostnameVerifier() {
		super();

		this.names = new HashSet<String>();
	}

	public static MultiNamedHostnameVerifier instance() {
		// Created lazily on first use and seeded with loopback names, so local connections pass
		// without a certificate name match.
		if (instance == null) {
			instance = new MultiNamedHostnameVerifier();

			instance.names.add("localhost");
			instance.names.add("127.0.0.1");
			instance.names.add("::1");
			instance.names.add("ip6-loopback");
			instance.names.add("ip6-localhost");
		}

		return instance;
	}

	/**
	 * Adds to the shared set, so the name is accepted for every user of the instance; returns this
	 * for chaining.
	 */
	public MultiNamedHostnameVerifier addName(final String name) {
		this.names.add(name);

		return this;
	}

	public static MultiNamedHostnameVerifier withName(final String name) {
		return instance().addName(name);
	}

	@Override
	public void verify(final String host, final String[] cns, final String[] subjectAlts) throws SSLException {
		if (this.names.contains(host)) {
			return;
		}

		// The true flag selects strict subdomain matching.
		this.verify(host, cns, subjectAlts, true);
	}

}
