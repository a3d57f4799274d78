/*
 * Mutable pair holding a name string and a value string.
 */
package com.quametix.one.model;

/**   名字 数值对 */
public final class NameValuePair {
    public String name;
	public String value;
	
	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
