/*
 * Checks that the client factory refuses a feature key signed with the test key pair: it writes
 * that key and a flink-conf.yaml naming it into a temporary directory, then points FLINK_CONF_DIR
 * there through a system property.
 */
package com.aerospike.flink.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aerospike.flink.connectors.feature.FeatureKeyException;
import com.aerospike.flink.connectors.feature.FeatureKeyTest;

public class AerospikeClientFactoryTest {

	@Test
	public void refusesKeyNotSignedByProductionKey(@TempDir Path dir) throws Exception {
		Path key = Files.writeString(dir.resolve("features.conf"), FeatureKeyTest.signedKeyFile(
				"feature-key-version 1", "serial-number 7", "raf-realtime-analysis-framework true"));
		Files.writeString(dir.resolve("flink-conf.yaml"), "aerospike.keyPath: " + key + "\n");

		// The clone is put back in finally, so FLINK_CONF_DIR cannot leak into later tests in the
		// same JVM even when an assertion fails.
		Properties saved = (Properties) System.getProperties().clone();
		System.setProperty("FLINK_CONF_DIR", dir.toString());
		try {
			FeatureKeyException e = assertThrows(FeatureKeyException.class, AerospikeClientFactory::getInstance);
			assertEquals("Invalid feature key signature in " + key, e.getMessage());
		} finally {
			System.setProperties(saved);
		}
	}
}
