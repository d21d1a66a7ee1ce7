// Stand-in for the platform's engine, not the real platform: only sets up a client's bus descriptor.
package com.prilavia.aep;

import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;

public final class AepEngine {

	/** Adds the channels "requests" (id 1) and "responses" (id 2), keyed by the service name where no key is given. */
	public static MessageBusDescriptor configureClientBusDescriptor(MessageBusDescriptor descriptor, String serviceName, String requestsChannelKey, String responsesChannelKey) {
		descriptor.addChannel(new MessageChannelDescriptor("requests", 1, requestsChannelKey != null ? requestsChannelKey : serviceName + ".requests"));
		descriptor.addChannel(new MessageChannelDescriptor("responses", 2, responsesChannelKey != null ? responsesChannelKey : serviceName + ".responses"));
		return descriptor;
	}
}
