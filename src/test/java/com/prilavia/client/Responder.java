package com.prilavia.client;

import com.prilavia.aep.AepEngine;
import com.prilavia.event.Event;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.event.MessageEvent;

/**
 * A small service for the tests and the example: joins the "requests" channel of a bus and answers
 * each request on "responses" with its text upper-cased, copying the request id and requestor id.
 */
public final class Responder implements IEventHandler {

	/** The message that requests and responses carry. */
	public static final class TextMessage extends MessageView {
		public final String text;

		public TextMessage(String text) {
			this.text = text;
		}
	}

	private final MessageBusBinding _binding;
	private final MessageChannel _responseChannel;

	public Responder(String serviceName, String connectionDescriptor) throws SmaException {
		String name = serviceName + ".service";
		MessageBusDescriptor descriptor = MessageBusDescriptor.create(name);
		descriptor.setProviderConfig(connectionDescriptor);
		AepEngine.configureClientBusDescriptor(descriptor, serviceName, null, null);
		_binding = MessageBusBindingFactory.getInstance().createBinding(name, descriptor, this);
		_binding.getMessageChannel("requests").join(0);
		_responseChannel = _binding.getMessageChannel("responses");
		_binding.start();
	}

	@Override
	public void onEvent(Event event) {
		TextMessage request = (TextMessage)((MessageEvent)event).getMessageView();
		TextMessage response = new TextMessage(request.text.toUpperCase());
		response.setRequestId(request.getRequestId());
		response.setRequestorIdAsRaw(request.getRequestorIdAsRaw());
		_responseChannel.sendMessage(response, 0);
		response.dispose();
	}

	public void close() throws SmaException {
		_binding.close(0);
	}
}
