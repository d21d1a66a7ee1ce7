// Stand-in for the platform's message event, not the real platform: a message received on a channel.
package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;

public final class MessageEvent implements Event {

	private final MessageChannel _channel;
	private final MessageView _view;

	public MessageEvent(MessageChannel channel, MessageView view) {
		_channel = channel;
		_view = view;
	}

	@Override
	public int getType() {
		return 105;
	}

	public MessageChannel getMessageChannel() {
		return _channel;
	}

	public MessageView getMessageView() {
		return _view;
	}
}
