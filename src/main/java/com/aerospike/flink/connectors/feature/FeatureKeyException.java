/*
 * Checked exception whose message is built with String.format from a format string and its
 * arguments, optionally wrapping a cause.
 */
package com.aerospike.flink.connectors.feature;

public class FeatureKeyException extends Exception {
    private static final long serialVersionUID = -551781771953241738L;

    /**
     * A format whose specifiers do not match the arguments throws an IllegalFormatException while
     * the exception itself is being built.
     */
    public FeatureKeyException(String format, Object... args) {
        super(String.format(format, args));
    }

    public FeatureKeyException(Throwable cause, String format, Object... args) {
        super(String.format(format, args), cause);
    }
}
