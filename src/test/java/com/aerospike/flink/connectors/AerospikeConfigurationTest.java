/*
 * Tests how AerospikeConfiguration merges system properties with constructor arguments. Properties
 * set before construction act as defaults, constructor arguments win over them, and unset values
 * fall back to built-in defaults. An unrecognised save mode is refused. Each test runs between a
 * clone and a restore of the system properties.
 */
package com.aerospike.flink.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.aerospike.client.policy.RecordExistsAction;

public class AerospikeConfigurationTest {

	private Properties saved;

	@BeforeEach
	public void saveProperties() {
		saved = (Properties) System.getProperties().clone();
	}

	@AfterEach
	public void restoreProperties() {
		System.setProperties(saved);
	}

	@Test
	public void systemPropertiesAreDefaultsThatConstructorValuesOverride() {
		System.setProperty("aerospike.namespace", "from-property");
		System.setProperty("aerospike.timeout", "250");
		System.setProperty("aerospike.digestColumn", "__key");
		String[] bins = { "name", "age" };
		// aerospike.namespace is set above, yet getNamespace returns the constructor's "users".
		AerospikeConfiguration conf = new AerospikeConfiguration("users", "people", bins);

		assertEquals("users", conf.getNamespace());
		assertEquals("people", conf.getSet());
		assertArrayEquals(bins, conf.getBinNames());
		assertEquals(250, conf.getClientTimeOut());
		// No batch or save-mode property is set, so 5000 and UPDATE are the built-in defaults.
		assertEquals(5000, conf.getBatchMax());
		assertEquals("__key", conf.getString(AerospikeConfiguration.AerospikeConfigEnum.DIGEST_COL.PropertyName, null));
		assertEquals(RecordExistsAction.UPDATE, conf.getRecordExistsAction());
		// Without a bin array the bin names stay null rather than an empty array.
		assertNull(new AerospikeConfiguration("users", "people").getBinNames());
	}

	@Test
	public void unknownSaveModeIsRefused() {
		System.setProperty("aerospike.savemode", "OVERWRITE_ALL");
		assertThrows(IllegalArgumentException.class, () -> new AerospikeConfiguration().getRecordExistsAction());
	}
}
