/*
 * Builds Aerospike clients from a host and port that are resolved once per JVM. The singleton
 * constructor loads the Flink global configuration and merges in one from the FLINK_CONF_DIR
 * system property if set. It then refuses to continue unless a signed feature key file enables a
 * required feature, and lets system properties override host and port. Callers may override these
 * again through withParameterTool, withHostname or withPort before calling build. Because the
 * instance is shared, those setters change host and port for every later caller of getInstance.
 */
package com.aerospike.flink.connectors;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.AerospikeException;
import com.aerospike.client.policy.ClientPolicy;
import com.aerospike.flink.connectors.AerospikeConfiguration.AerospikeConfigEnum;
import com.aerospike.flink.connectors.feature.FeatureKey;
import com.aerospike.flink.connectors.feature.FeatureKeyException;

import java.io.Serializable;
import java.util.Properties;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.GlobalConfiguration;

public class AerospikeClientFactory implements Serializable {

	private static final long serialVersionUID = 4073312956112597688L;
	/**
	 * These names are used both as Flink configuration keys and as JVM system property names.
	 */
	private final static String AEROSPIKE_HOST = "aerospike.host";
	private final static String AEROSPIKE_PORT = "aerospike.port";
	
	/**
	 * Lazily set under the class lock, so threads calling getInstance at once share one factory.
	 */
	private static AerospikeClientFactory INSTANCE;

	private String hostname;

	private int port;

	public static synchronized AerospikeClientFactory getInstance() throws FeatureKeyException {
		if (INSTANCE == null) {
			INSTANCE = new AerospikeClientFactory();
		}
		return INSTANCE;
	}

	private AerospikeClientFactory() throws FeatureKeyException {
		Configuration conf = GlobalConfiguration.loadConfiguration();
		Properties props = System.getProperties();
		if (props.containsKey("FLINK_CONF_DIR"))
			conf.addAll(GlobalConfiguration.loadConfiguration(props.getProperty("FLINK_CONF_DIR")));

		FeatureKey aerospikeFeaturesConfig = new FeatureKey(
				conf.getString(
						AerospikeConfigEnum.KEY_PATH.PropertyName,
						(String) AerospikeConfigEnum.KEY_PATH.DefaultValue));
		// featureEnabled needs the entry to exist and its value to parse as true; otherwise
		// construction fails with an unchecked AerospikeException.
		if(!aerospikeFeaturesConfig.featureEnabled("raf-realtime-analysis-framework"))
			throw new AerospikeException("Un-licensed server");

		// System properties are applied after both configuration files, so they take precedence
		// over them; a non-numeric port throws NumberFormatException.
		if (System.getProperty(AEROSPIKE_HOST) != null)
			conf.setString(AEROSPIKE_HOST, System.getProperty(AEROSPIKE_HOST));
		if (System.getProperty(AEROSPIKE_PORT) != null)
			conf.setInteger(AEROSPIKE_PORT,
					Integer.parseInt(System.getProperty(AEROSPIKE_PORT)));
		
		// Falls back to localhost and 3000 when no source sets a value.
		this.hostname = conf.getString(AEROSPIKE_HOST, "localhost");
		this.port = conf.getInteger(AEROSPIKE_PORT, 3000);
	}

	public AerospikeClientFactory withParameterTool(ParameterTool parameterTool) {
		// Parameters that are absent keep the current values, so earlier overrides survive.
		this.hostname = parameterTool.get(AEROSPIKE_HOST, hostname);
		this.port = parameterTool.getInt(AEROSPIKE_PORT, port);
		return this;
	}

	public AerospikeClientFactory withHostname(String hostname) {
		this.hostname = hostname;
		return this;
	}

	public AerospikeClientFactory withPort(int port) {
		this.port = port;
		return this;
	}

	/**
	 * Each call creates a new AerospikeClient; nothing is cached or reused.
	 */
	public AerospikeClient build() {
		return new AerospikeClient(hostname, port);
	}

	public AerospikeClient build(ClientPolicy policy) {
		return new AerospikeClient(policy, this.hostname, this.port);
	}
}
