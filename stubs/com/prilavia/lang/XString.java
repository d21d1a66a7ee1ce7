// Stand-in for the platform's string type, not the real platform: holds a plain String.
package com.prilavia.lang;

public final class XString {

	private final String _value;

	private XString(String value) {
		_value = value;
	}

	public static XString create(String value) {
		return new XString(value);
	}

	public String getValue() {
		return _value;
	}
}
