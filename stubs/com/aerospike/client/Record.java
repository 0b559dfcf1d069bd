/*
 * Stand-in for the maker's client library: the record type that mappers take.
 */
package com.aerospike.client;

public class Record {
}
