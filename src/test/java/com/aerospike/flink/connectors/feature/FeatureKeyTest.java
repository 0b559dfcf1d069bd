/*
 * Tests FeatureKey parsing and verification against an EC key pair made once per class with the
 * Bouncy Castle provider. signedKeyFile builds key-file text in the layout FeatureKey reads and
 * signs it with that pair, so tests pass PUBLIC_KEY as the verifying key. Each broken-key case
 * alters one part of a valid file and checks the exact message.
 */
package com.aerospike.flink.connectors.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

public class FeatureKeyTest {

	private static final KeyPair KEYS = generateKeys();
	private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	/**
	 * The version error below shows FeatureKey expects -99 when given PUBLIC_KEY; the far-future
	 * date keeps the key from expiring.
	 */
	private static final String[] VALID = { "feature-key-version -99", "serial-number 7",
			"valid-until-date 2999-01-31", "raf-realtime-analysis-framework true", "other-feature yes" };

	private static KeyPair generateKeys() {
		try {
			Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
			generator.initialize(256);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lays out "key value" lines as a key file, after a comment and a blank line, signed with the
	 * test key over each key and value followed by '$'.
	 */
	public static String signedKeyFile(String... pairs) throws Exception {
		StringBuilder file = new StringBuilder("# issued for tests\n\n");
		StringBuilder signed = new StringBuilder();
		for (String pair : pairs) {
			file.append(pair).append('\n');
			// Spaces become '$' and each pair ends in '$', so "serial-number 7" adds
			// "serial-number$7$"; the leading comment and blank line are not signed.
			signed.append(pair.replace(' ', '$')).append('$');
		}
		Signature signer = Signature.getInstance("SHA256withECDSA", "BC");
		signer.initSign(KEYS.getPrivate());
		signer.update(signed.toString().getBytes());
		byte[] der = signer.sign();
		// A '$' byte follows the DER signature before Base64 encoding, a layout the valid-key test
		// shows FeatureKey accepts.
		byte[] block = Arrays.copyOf(der, der.length + 1);
		block[der.length] = '$';
		return file + "----- SIGNATURE ------------------------------------------------\n"
				+ Base64.getEncoder().encodeToString(block) + "\n"
				+ "----- END OF SIGNATURE -----------------------------------------\n";
	}

	@Test
	public void validKeyAnswersItsFeatures() throws Exception {
		// The comment is added after signing, so it must be ignored both when parsing and when
		// checking the signature.
		FeatureKey key = new FeatureKey(
				signedKeyFile(VALID).replace("serial-number 7", "serial-number 7  # note"), PUBLIC_KEY);

		assertEquals(-99, key.getFeatureKeyVersion());
		assertEquals(7, key.getSerialNumber());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2999-01-31"), key.getValidUntil());
		assertTrue(key.featureEnabled("raf-realtime-analysis-framework"));
		// "yes" does not count as enabled, though featureValue still returns it.
		assertFalse(key.featureEnabled("other-feature"));
		assertEquals("yes", key.featureValue("other-feature"));
		assertFalse(key.featureEnabled("absent-feature"));
	}

	@Test
	public void refusesBrokenKeys() throws Exception {
		String valid = signedKeyFile(VALID);
		// Changing a value without re-signing must break the signature.
		assertRefused(valid.replace("other-feature yes", "other-feature true"),
				"Invalid feature key signature in <String contents>");
		assertRefused(valid.replace("version -99", "version 1"),
				"Invalid feature key version in <String contents>: expected -99, found 1");
		assertRefused(signedKeyFile("feature-key-version -99", "other-feature yes"),
				"Missing serial number in <String contents>");
		// The signature is fresh, so only the past date can cause the refusal.
		assertRefused(signedKeyFile("feature-key-version -99", "serial-number 7", "valid-until-date 2020-01-01"),
				"Feature key expired in <String contents>");
		assertRefused(valid.replace("other-feature yes", "other-feature yes no"),
				"Invalid key value pair in <String contents>, line 7");
		assertRefused(valid.replaceAll("----- END OF SIGNATURE -+\n", ""),
				"Malformed signature in <String contents>, line 9");
	}

	private static void assertRefused(String contents, String message) {
		assertEquals(message, assertThrows(FeatureKeyException.class,
				() -> new FeatureKey(contents, PUBLIC_KEY)).getMessage());
	}

	@Test
	public void missingFileIsRefused() {
		FeatureKeyException e = assertThrows(FeatureKeyException.class,
				() -> new FeatureKey("/nonexistent/features.conf"));
		assertEquals("Unable to read feature key at /nonexistent/features.conf", e.getMessage());
	}
}
