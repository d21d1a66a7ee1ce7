// Stand-in for the platform's message channel, not the real platform: a channel of a loopback binding.
package com.prilavia.sma;

public final class MessageChannel {

	final MessageBusBinding _binding;
	final MessageChannelDescriptor _descriptor;
	volatile boolean _joined;

	MessageChannel(MessageBusBinding binding, MessageChannelDescriptor descriptor) {
		_binding = binding;
		_descriptor = descriptor;
	}

	public int getId() {
		return _descriptor.getId();
	}

	public void join(int flags) {
		_joined = true;
	}

	public void sendMessage(MessageView view, int flags) {
		_binding.send(this, view);
	}
}
