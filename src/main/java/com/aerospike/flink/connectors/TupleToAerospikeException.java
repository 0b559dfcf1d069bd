/*
 * Unchecked exception, through AerospikeException, that carries only a message.
 */
package com.aerospike.flink.connectors;

import com.aerospike.client.AerospikeException;

public class TupleToAerospikeException extends AerospikeException {

	private static final long serialVersionUID = 1L;

	public TupleToAerospikeException(String msg) {
		super(msg);
	}

}
