package com.prilavia.client;

import com.prilavia.sma.MessageView;

/**
 * Receives the responses to requests sent asynchronously through AbstractClient.
 */
public interface IClientResponseCallback {

	void handleResponse(long requestId, MessageView request, MessageView response);
}
