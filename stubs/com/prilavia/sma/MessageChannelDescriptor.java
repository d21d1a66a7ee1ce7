// Stand-in for the platform's channel descriptor, not the real platform: a channel's name, id, key
// (what a bus matches channels on) and filter.
package com.prilavia.sma;

public final class MessageChannelDescriptor {

	private final String _name;
	private final int _id;
	private final String _key;
	private volatile String _filter;

	public MessageChannelDescriptor(String name, int id, String key) {
		_name = name;
		_id = id;
		_key = key;
	}

	public String getName() {
		return _name;
	}

	public int getId() {
		return _id;
	}

	public String getKey() {
		return _key;
	}

	public String getChannelFilter() {
		return _filter;
	}

	public void setChannelFilter(String filter) {
		_filter = filter;
	}
}
