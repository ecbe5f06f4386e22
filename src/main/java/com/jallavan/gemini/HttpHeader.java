/*
 * Pairs an immutable header key with its value, and toString joins the two with fixed labels for
 * display.
 */
package com.jallavan.gemini;

public class HttpHeader {
	private final String key;
	private final String value;
	
	protected String getKey() {
		return key;
	}
	
	protected String getValue() {
		return value;
	}
	
	public String toString() {
		return "Key: " + key + "      Value: " + value;
	}
	
	public HttpHeader(String keyE, String valueE) {
		this.key = keyE;
		this.value = valueE;
	}
	
}
