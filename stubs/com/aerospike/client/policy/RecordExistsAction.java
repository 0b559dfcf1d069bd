/*
 * Stand-in for the maker's client library: the write mode that the connector's save mode names.
 */
package com.aerospike.client.policy;

public enum RecordExistsAction {
	/**
	 * Only UPDATE exists here, unlike the library's five actions.
	 */
	UPDATE
}
