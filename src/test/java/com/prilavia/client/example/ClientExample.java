package com.prilavia.client.example;

import com.prilavia.client.AbstractClient;
import com.prilavia.client.EClientException;
import com.prilavia.client.Responder;
import com.prilavia.client.Responder.TextMessage;

import java.util.concurrent.CountDownLatch;

/**
 * Sends each argument to an upper-casing service on a loopback bus, first synchronously and then
 * asynchronously, and prints what comes back.
 */
public final class ClientExample {

	/** A caller's client: sends text requests to the service "upper". */
	public static final class TextClient extends AbstractClient {
		public TextClient(String clientName, String clientInstanceId) {
			super("upper", clientName, clientInstanceId);
		}

		public long send(String text, boolean async) {
			return sendRequest(new TextMessage(text), async);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: java -cp target/classes:target/test-classes " + ClientExample.class.getName() + " <text>...");
			return;
		}
		// The client finds its bus through configuration: <service>.client.<name>.connectionDescriptor
		System.setProperty("upper.client.example.connectionDescriptor", "loopback://example");
		Responder service = new Responder("upper", "loopback://example");
		TextClient client = new TextClient("example", "1");

		for (String arg : args) {
			long requestId = client.send(arg, false);
			TextMessage response = client.waitForResponse(requestId, client.getResponseTimeout());
			System.out.println("response #" + requestId + ": " + response.text);
		}

		CountDownLatch delivered = new CountDownLatch(args.length);
		client.registerResponseCallback((requestId, request, response) -> {
			System.out.println("callback #" + requestId + ": " + ((TextMessage)request).text + " -> " + ((TextMessage)response).text);
			delivered.countDown();
		});
		for (String arg : args) {
			client.send(arg, true);
		}
		delivered.await();

		try {
			client.waitForResponse(1000, 1);
		} catch (EClientException ex) {
			System.out.println("refused: " + ex.getMessage());
		}
		client.close();
		service.close();
	}
}
