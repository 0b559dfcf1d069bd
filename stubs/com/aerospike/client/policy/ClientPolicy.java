/*
 * Stand-in for the maker's client library: the policy handed to a new client.
 */
package com.aerospike.client.policy;

public class ClientPolicy {
}
