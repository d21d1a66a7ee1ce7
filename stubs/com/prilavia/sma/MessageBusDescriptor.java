// Stand-in for the platform's bus descriptor, not the real platform: a named registry entry holding
// the provider config and the channels.
package com.prilavia.sma;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageBusDescriptor {

	private static final Map<String, MessageBusDescriptor> _registry = new ConcurrentHashMap<String, MessageBusDescriptor>();

	private final Properties _providerConfig = new Properties();
	private final Map<String, MessageChannelDescriptor> _channels = new HashMap<String, MessageChannelDescriptor>();

	public static MessageBusDescriptor create(String name) {
		MessageBusDescriptor descriptor = new MessageBusDescriptor();
		_registry.put(name, descriptor);
		return descriptor;
	}

	public static boolean exists(String name) {
		return _registry.containsKey(name);
	}

	public static MessageBusDescriptor load(String name) {
		return _registry.get(name);
	}

	/** Reads a connection descriptor such as "loopback://demo" into the properties Provider and Address. */
	public void setProviderConfig(String connectionDescriptor) {
		String[] parts = connectionDescriptor.split("://", 2);
		_providerConfig.clear();
		_providerConfig.setProperty("Provider", parts[0]);
		_providerConfig.setProperty("Address", parts.length > 1 ? parts[1] : "");
	}

	public Properties getProviderConfig() {
		return _providerConfig;
	}

	public void setProviderConfigProperty(String key, String value) {
		_providerConfig.setProperty(key, value);
	}

	public void addChannel(MessageChannelDescriptor channel) {
		_channels.put(channel.getName(), channel);
	}

	public MessageChannelDescriptor getChannel(String name) {
		return _channels.get(name);
	}
}
