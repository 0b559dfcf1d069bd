/*
 * Stand-in for the maker's client library: keeps the host, port and policy it is given and opens
 * no connection. Every path to it runs behind the feature-key check.
 */
package com.aerospike.client;

import com.aerospike.client.policy.ClientPolicy;

public class AerospikeClient {

	private final ClientPolicy policy;
	private final String hostname;
	private final int port;

	public AerospikeClient(String hostname, int port) {
		// This stub keeps a null policy, unlike the library's client, which uses a default
		// ClientPolicy.
		this(null, hostname, port);
	}

	public AerospikeClient(ClientPolicy policy, String hostname, int port) {
		this.policy = policy;
		this.hostname = hostname;
		this.port = port;
	}
}
