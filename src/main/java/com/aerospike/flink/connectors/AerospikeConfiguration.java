/*
 * A Flink Configuration seeded from all JVM system properties, with typed getters that fall back
 * to the defaults held in AerospikeConfigEnum. The constructors chain: the no-argument one copies
 * the system properties, and the others then put namespace, set and bin names into confData on
 * top. Those explicit values replace any system property with the same name.
 */
package com.aerospike.flink.connectors;

import com.aerospike.client.policy.RecordExistsAction;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;

public class AerospikeConfiguration extends Configuration {

	private static final long serialVersionUID = 1L;

	public AerospikeConfiguration() {
		// ParameterTool.fromSystemProperties copies every system property, so -Daerospike.* flags
		// act as settings without any further code.
		super(ParameterTool.fromSystemProperties().getConfiguration());
	}

	public AerospikeConfiguration(String namespace, String set) {
		this();
		this.confData.put(AerospikeConfigEnum.NAMESPACE.PropertyName,
				namespace);
		this.confData.put(AerospikeConfigEnum.SET.PropertyName, set);
	}

	public AerospikeConfiguration(String namespace, String set,
			String[] binNames) {
		this(namespace, set);
		// The array is stored raw in confData rather than through a typed setter, and getBinNames
		// reads it back with a cast.
		this.confData.put(AerospikeConfigEnum.BINS.PropertyName, binNames);
	}

	public String getNamespace() {
		return getString(AerospikeConfigEnum.NAMESPACE.PropertyName,
				(String) AerospikeConfigEnum.NAMESPACE.DefaultValue);
	}

	public String getSet() {

		return getString(AerospikeConfigEnum.SET.PropertyName,
				(String) AerospikeConfigEnum.SET.DefaultValue);
	}

	/**
	 * Returns the array put by the three-argument constructor, or null, which is the BINS default,
	 * when the key is absent.
	 */
	public String[] getBinNames() {
		return this.containsKey(AerospikeConfigEnum.BINS.PropertyName) ? (String[]) this.confData
				.get(AerospikeConfigEnum.BINS.PropertyName)
				: (String[]) AerospikeConfigEnum.BINS.DefaultValue;
	}

	public int getBatchMax() {
		return getInteger(AerospikeConfigEnum.BATCH_MAX.PropertyName,
				(int) AerospikeConfigEnum.BATCH_MAX.DefaultValue);
	}

	public int getClientTimeOut() {
		return getInteger(AerospikeConfigEnum.TIME_OUT.PropertyName,
				(int) AerospikeConfigEnum.TIME_OUT.DefaultValue);
	}

	/**
	 * valueOf needs an exact constant name such as the default UPDATE; an unknown or differently
	 * cased name throws IllegalArgumentException.
	 */
	public RecordExistsAction getRecordExistsAction() {
		String mode = getString(
				AerospikeConfigEnum.SAVE_MODE.PropertyName,
				AerospikeConfigEnum.SAVE_MODE.DefaultValue.toString());
		return RecordExistsAction.valueOf(mode);
	}

	/**
	 * Each constant pairs a property name with a default. Defaults are typed Object, so getters
	 * cast them to the expected type, and null means there is no default.
	 */
	public enum AerospikeConfigEnum {
		NAMESPACE("aerospike.namespace", "test")

		, SET("aerospike.set", "test-set")

		, BINS("aerospike.bins", null)

		, EVENTLOOP("aerospike.eventloop",
				"com.aerospike.client.async.NettyEventLoops")

		, THREADS("aerospike.threadcount", null)

		, TIME_OUT("aerospike.timeout", 1000)

		, SAVE_MODE("aerospike.savemode", "UPDATE")

		, SOCKET_TIMEOUT("aerospike.sockettimeout", 0)

		, SEND_KEY("aerospike.sendKey", false)

		, COMMIT_LEVEL("aerospike.commitLevel", "COMMIT_ALL")

		, GEN_POLICY("aerospike.generationPolicy", "NONE")

		, DIGEST_COL("aerospike.digestColumn", "__digest")

		, EXPIRY_COL("aerospike.expiryColumn", "__expiry")

		, GEN_COL("aerospike.generationColumn", "__generation")

		, TTL_COL("aerospike.ttlColumn", "__ttl")

		, BATCH_MAX("aerospike.batchMax", 5000)

		, KEY_PATH("aerospike.keyPath", "/etc/aerospike/features.conf");

		/**
		 * The fields are public and final and are read directly by the getters and by
		 * AerospikeClientFactory.
		 */
		public final String PropertyName;
		public final Object DefaultValue;

		private AerospikeConfigEnum(String name, Object value) {
			this.PropertyName = name;
			this.DefaultValue = value;
		}
	}
}
