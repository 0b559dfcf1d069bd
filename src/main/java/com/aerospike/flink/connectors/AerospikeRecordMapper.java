/*
 * Converts one Aerospike Record into a value of the caller-chosen type O.
 */
package com.aerospike.flink.connectors;

import com.aerospike.client.Record;

public interface AerospikeRecordMapper<O> {

	public O mapTo(Record aerospikeRecord);
}
