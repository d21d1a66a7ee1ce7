// Stand-in for the platform's binding factory, not the real platform: knows only the in-process
// "loopback" provider.
package com.prilavia.sma;

import com.prilavia.event.IEventHandler;

public final class MessageBusBindingFactory {

	private static final MessageBusBindingFactory _instance = new MessageBusBindingFactory();

	public static MessageBusBindingFactory getInstance() {
		return _instance;
	}

	public MessageBusBinding createBinding(String name, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException {
		String provider = descriptor.getProviderConfig().getProperty("Provider");
		if (!"loopback".equals(provider)) {
			throw new SmaException("unsupported message bus provider '" + provider + "'");
		}
		return new MessageBusBinding(name, descriptor, handler);
	}
}
