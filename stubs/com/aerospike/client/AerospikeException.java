/*
 * Stand-in for the maker's client library: the unchecked exception its callers throw.
 */
package com.aerospike.client;

public class AerospikeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AerospikeException(String message) {
		super(message);
	}
}
