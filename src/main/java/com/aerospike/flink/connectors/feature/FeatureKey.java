/*
 * Reads a feature key made of whitespace-separated key/value lines followed by a base64 signature
 * block, and rejects it unless the ECDSA signature over those pairs verifies. process runs four
 * steps in order: parse the pairs and the signature, verify the signature, require a nonzero
 * version and serial number, then check the expiry date. Reserved keys fill the version, serial
 * number and expiry date; every other key becomes a feature readable through featureEnabled and
 * featureValue. All of this runs in the constructor, so any instance that exists has passed every
 * check.
 */
package com.aerospike.flink.connectors.feature;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Loads server features from a file and verifies their validity.
 *
 */
public class FeatureKey {
    /**
     * Base64 text of the X.509-encoded public key that verifies key files read by the public
     * constructor.
     */
    private static final String PROD_KEY = "MIH1MIGuBgcqhkjOPQIBMIGiAgEBMCwGByqGSM49AQECIQD////////////////////////////////////+///8LzAGBAEABAEHBEEEeb5mfvncu6xVoGKVzocLBwKb/NstzijZWfKBWxb4F5hIOtp3JqPEZV2k+/wOEQio/Re0SKaFVBmcR9CP+xDUuAIhAP////////////////////66rtzmr0igO7/SXozQNkFBAgEBA0IABLX27tWRnj30mLpNc7kzfu5vzHI9NbZBoIRn4m3vFx3upT4MKwVKi+qX5x8i6l7HISTZPxPMDxY8oyiQJXXWs4A=";
    /**
     * A file's feature-key-version must equal this; the package-private constructor expects
     * TEST_KEY_VERSION instead.
     */
    private static final int    PROD_KEY_VERSION  = 1;
    private static final int    TEST_KEY_VERSION  = -99;

    static {
        // Registered once per class load; initSignature asks for the provider by the name "BC" and
        // fails without it.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final Pattern SPACE = Pattern.compile("[ \\t\\f\\v]+");
    /**
     * Everything from the first '#' to the end of a line is dropped, so neither keys nor values
     * can contain '#'.
     */
    private static final Pattern COMMENT = Pattern.compile("#.*");
    /**
     * These lines are compared before trimming, so they must match exactly to open and close the
     * signature block.
     */
    private static final String SIGNATURE_START = "----- SIGNATURE ------------------------------------------------";
    private static final String SIGNATURE_END = "----- END OF SIGNATURE -----------------------------------------";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private final Signature  sigVerifier;
    private final int        keyVersion;
    private final String     path;
    /**
     * Kept as a field so that error messages can report the line currently being read.
     */
    private final LineNumberReader lines;

    private int    version;
    private int    serialNo;
    private Date   validUntil;
    private Map<String,String> features = new HashMap<>();

    /**
     * Canonical text the signature covers, built as key$value$ for each pair in file order.
     */
    private StringBuffer signedContent = new StringBuffer();
    /**
     * Base64 lines of the signature block joined together, with blank and comment-only lines
     * dropped.
     */
    private StringBuffer signature = new StringBuffer();

    public FeatureKey(String path) throws FeatureKeyException {
        this.sigVerifier = initSignature(PROD_KEY);
        this.keyVersion = PROD_KEY_VERSION;

        try {
			this.lines = new LineNumberReader(new FileReader(path));
			this.path = path.toString();
            process(this.lines);
		} catch (IOException e) {

			throw new FeatureKeyException(e, "Unable to read feature key at %s", path.toString());
		}
    }

    public int getFeatureKeyVersion() {
        return this.version;
    }

    public int getSerialNumber() {
        return this.serialNo;
    }

    public Date getValidUntil() {
        return this.validUntil;
    }

    /**
     * True only when the value parses as true, ignoring case; values such as 1 or yes count as
     * disabled.
     */
    public boolean featureEnabled(String feature) {
        return this.features.containsKey(feature) && Boolean.parseBoolean(featureValue(feature));
    }

    public String featureValue(String feature) {
        return this.features.get(feature);
    }

    /**
     * Decodes the base64 key into an EC public key and prepares a SHA256withECDSA verifier; any
     * setup failure becomes a FeatureKeyException.
     */
    private Signature initSignature(String keyBase64) throws FeatureKeyException {
        try {
            KeyFactory factory = KeyFactory.getInstance("ECDSA", "BC");
            byte[] pubKeyBytes = Base64.getDecoder().decode(keyBase64);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyBytes);
            PublicKey pubKey = factory.generatePublic(spec);

            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA", "BC");
            ecdsaSign.initVerify(pubKey);
            return ecdsaSign;
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidKeySpecException | InvalidKeyException e) {
            throw new FeatureKeyException(e, "Failed to initialize public key for feature key verification");
        }
    }

    private void process(BufferedReader contents) throws FeatureKeyException, IOException {
        parse(contents);
        // Verification needs both buffers that parse fills, and the mandatory and expiry checks
        // run only after the signature holds.
        verifySignature();
        checkMandatory();
        checkExpiration();
    }

    private void parse(BufferedReader contents) throws FeatureKeyException, IOException {
        parseFeatureKeys(contents);
        // Continues on the same reader, starting on the line after SIGNATURE_START.
        parseSignature(contents);
    }

    private void parseFeatureKeys(BufferedReader reader) throws FeatureKeyException, IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.equals(SIGNATURE_START))
                break;

            line = trim(line);
            if (line.isEmpty())
                continue;

            parseKeyValue(line);
        }
    }

    private void parseSignature(BufferedReader reader) throws FeatureKeyException, IOException {
        String line;

        while ((line = reader.readLine()) != null) {
            if (line.equals(SIGNATURE_END))
                return;

            line = trim(line);
            if (line.isEmpty())
                continue;

            this.signature.append(line);
        }

        // Reached when input ends before SIGNATURE_END, including when no SIGNATURE_START line was
        // ever seen.
        throw new FeatureKeyException("Malformed signature in %s, line %d", path, lineNumber());
    }

    private void parseKeyValue(String line) throws FeatureKeyException, IOException {
        // For example, "feature-x true" splits into two parts and is accepted, while "feature-x is
        // true" gives three and is rejected.
        String[] kv = SPACE.split(line);
        if (kv.length != 2)
            throw new FeatureKeyException("Invalid key value pair in %s, line %d", path, lineNumber());

        String key = kv[0];
        String value = kv[1];

        processFeature(key, value);
        // Reserved keys are appended too, so the version, serial number and dates are covered by
        // the signature; a bad value throws before its pair is recorded.
        addToContents(key, value);
    }

    private void processFeature(String key, String value) throws FeatureKeyException {

        try {
            switch (key) {
                case "feature-key-version":
                    this.version = Integer.parseInt(value);
                    if (this.version != this.keyVersion) {
                        // This throws during parsing, before the signature is checked, and the
                        // catch below does not intercept it.
                        throw new FeatureKeyException(
                            "Invalid feature key version in %s: expected %d, found %d",
                            path, this.keyVersion, this.version);
                    }
                    break;

                case "serial-number":
                    this.serialNo = Integer.parseInt(value);
                    break;

                case "valid-until-date":
                    this.validUntil = DATE_FORMAT.parse(value);
                    break;

                // Accepted and included in the signed text, but otherwise ignored.
                case "valid-until-version":
                    break;

                default:
                    // A repeated key keeps its last value.
                    this.features.put(key, value.trim());
            }
        }
        catch (NumberFormatException | ParseException e) {
            throw new FeatureKeyException(e, "Invalid value %s for feature %s in %s, line %d",
                value, key, path, lineNumber());
        }
    }

    private String trim(String line) {
        // The comment is stripped before trimming, so "x true # note" becomes "x true".
        line = COMMENT.matcher(line).replaceFirst("");
        line = line.trim();
        return line;
    }

    private void addToContents(String key, String value) {
        // For example, the pairs (a, 1) and (b, true) produce "a$1$b$true$".
        signedContent.append(key).append('$').append(value).append('$');
    }

    private void verifySignature() throws FeatureKeyException {
        if (verifySignature(signedContent.toString(), signature.toString()))
            return;

        throw new FeatureKeyException("Invalid feature key signature in %s", path);
    }

    private byte[] decodeSig(String sigBase64) throws FeatureKeyException {
        // Input that is not valid base64 throws IllegalArgumentException from the decoder, which
        // is not wrapped.
        byte[] sig = Base64.getDecoder().decode(sigBase64);
         // Ignore everything from the last '$' on.
        int idx;
        for (idx = sig.length - 1; idx >= 0 && sig[idx] != '$'; --idx)
            ;
        // An idx of -1 means there is no '$', and 0 would leave an empty signature; for decoded
        // bytes "XYZ$abc", idx is 3 and "XYZ" is kept.
        if (idx <= 0)
            throw new FeatureKeyException("Invalid signature format in %s", path);
        return Arrays.copyOfRange(sig, 0, idx);
    }

    private void checkMandatory() throws FeatureKeyException {
        // Zero is the unset field value, so a missing line and an explicit serial-number 0 are
        // rejected alike.
        if (this.version == 0)
            throw new FeatureKeyException("Missing feature key version in %s", path);
        if (this.serialNo == 0)
            throw new FeatureKeyException("Missing serial number in %s", path);
    }

    private void checkExpiration() throws FeatureKeyException {
        // A key without a valid-until-date never expires.
        if (this.validUntil == null)
            return;

        long now = System.currentTimeMillis();
         // The key counts as expired from 24 hours before its valid-until date
        if (this.validUntil.before(new Date(now + 24*60*60*1000)))
            throw new FeatureKeyException("Feature key expired in %s", path);
    }

    private int lineNumber() {
        return this.lines.getLineNumber();
    }

    /**
     * Package-private constructor that reads the key from a string, verifies it with a
     * caller-supplied public key, and expects feature-key-version -99.
     */
    FeatureKey(String contents, String pubKeyBase64) throws FeatureKeyException {
        this.sigVerifier = initSignature(pubKeyBase64);
        this.keyVersion = TEST_KEY_VERSION;

        try {
        	this.path = "<String contents>";
            this.lines = new LineNumberReader(new StringReader(contents));
            process(this.lines);
        } catch (IOException e) {
            throw new FeatureKeyException(e, "Unable to read feature key from <String contents>");
        }
    }

    boolean verifySignature(String text, String sigBase64) throws FeatureKeyException {
        // getBytes uses the platform default charset, which gives the same bytes for ASCII
        // content.
        byte[] plain = text.getBytes();
        byte[] signature = decodeSig(sigBase64);

        try {
            this.sigVerifier.update(plain);
            // verify resets the Signature, so the same verifier can be fed again by a later call.
            return this.sigVerifier.verify(signature);
            } catch (SignatureException e) {
            throw new FeatureKeyException(e, "Unable to verify signature in %s", path);
        }
    }

    /**
     * Exposes the canonical signed text to code in the same package.
     */
    String getSignedContent() {
        return this.signedContent.toString();
    }

    /**
     * Loads a key from a fixed path and prints any failure.
     */
    public static void main(String[] args) {
        try {
            new FeatureKey("/tmp/features.conf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
