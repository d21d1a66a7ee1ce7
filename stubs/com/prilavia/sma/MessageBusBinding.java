// Stand-in for the platform's bus binding, not the real platform: an in-process loopback bus shared
// by all bindings whose descriptors name the same Address. Each binding dispatches what it receives
// on a thread of its own until it is closed.
package com.prilavia.sma;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.sma.event.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MessageBusBinding {

	public interface SequenceNumberGenerator {
		long nextSno(MessageView message);
	}

	private static final Map<String, List<MessageBusBinding>> _buses = new HashMap<String, List<MessageBusBinding>>();

	private final MessageBusDescriptor _descriptor;
	private final IEventHandler _handler;
	private final List<MessageBusBinding> _bus;
	private final Map<String, MessageChannel> _channels = new HashMap<String, MessageChannel>();
	private final ExecutorService _dispatcher;
	private SequenceNumberGenerator _snoGenerator;

	MessageBusBinding(String name, MessageBusDescriptor descriptor, IEventHandler handler) {
		_descriptor = descriptor;
		_handler = handler;
		synchronized (_buses) {
			_bus = _buses.computeIfAbsent(descriptor.getProviderConfig().getProperty("Address"), address -> new ArrayList<MessageBusBinding>());
		}
		_dispatcher = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, name));
	}

	public void setSequenceNumberGenerator(SequenceNumberGenerator generator) {
		_snoGenerator = generator;
	}

	public synchronized MessageChannel getMessageChannel(String name) {
		return _channels.computeIfAbsent(name, channel -> new MessageChannel(this, _descriptor.getChannel(channel)));
	}

	public void start() {
		synchronized (_bus) {
			_bus.add(this);
		}
	}

	public void close(int flags) throws SmaException {
		synchronized (_bus) {
			_bus.remove(this);
		}
		_dispatcher.shutdown();
	}

	final void send(MessageChannel channel, MessageView view) {
		// Senders are numbered one at a time unless the descriptor enables concurrent sends.
		synchronized ("true".equals(_descriptor.getProviderConfig().getProperty("enable_concurrent_sends")) ? view : _bus) {
			if (_snoGenerator != null) {
				view.setMessageSequenceNumber(_snoGenerator.nextSno(view));
			}
		}
		synchronized (_bus) {
			for (MessageBusBinding binding : _bus) {
				binding.receive(channel._descriptor.getKey(), view);
			}
		}
	}

	private synchronized void receive(String key, MessageView view) {
		XString requestorId = view.getRequestorIdAsRaw();
		for (MessageChannel channel : _channels.values()) {
			// The one filter form known here is "clientId=X": it passes messages whose requestor id is X.
			String filter = channel._descriptor.getChannelFilter();
			if (channel._joined && channel._descriptor.getKey().equals(key)
					&& (filter == null || requestorId != null && filter.equals("clientId=" + requestorId.getValue()))) {
				view.acquire();
				_dispatcher.execute(() -> {
					try {
						_handler.onEvent(new MessageEvent(channel, view));
					} finally {
						view.dispose();
					}
				});
			}
		}
	}
}
