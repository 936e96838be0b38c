/*
 * Single shared marker stored in caches where a load produced no value.
 */
package com.zalbenex.plugins.jira.easyintegration.cache;

public class EmptyValue {

	private static EmptyValue EMPTY_VALUE = new EmptyValue();

	public static EmptyValue get() {
		return EMPTY_VALUE;
	}

	@Override
	public String toString() {
		return "EmptyValue{}";
	}
}
