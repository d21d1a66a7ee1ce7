// Stand-in for the platform's configuration, not the real platform: values come from Java system
// properties (-Dkey=value).
package com.prilavia.config;

public final class Config {

	public static int getValue(String key, int defaultValue) {
		return Integer.getInteger(key, defaultValue);
	}

	public static String getValue(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
