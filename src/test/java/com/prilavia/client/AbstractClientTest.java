/*
 * Exercises the client against an upper-casing Responder on an in-process loopback bus. It covers
 * configuration lookup, synchronous and concurrent request/response matching, timeouts,
 * asynchronous callbacks, per-client routing and shutdown. Each test builds its clients through
 * client(), which first writes the connection descriptor into a system property, because the
 * client reads its configuration from system properties when it is constructed. Every test uses
 * its own client name, so properties set by one test do not affect another's lookups.
 */
package com.prilavia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.prilavia.client.AbstractClient.State;
import com.prilavia.client.Responder.TextMessage;
import com.prilavia.client.example.ClientExample.TextClient;
import com.prilavia.sma.SmaException;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AbstractClientTest {

	private static Responder service;

	@BeforeClass
	public static void startService() throws SmaException {
		service = new Responder("upper", "loopback://test");
	}

	@AfterClass
	public static void stopService() throws SmaException {
		service.close();
	}

	private static TextClient client(String name, String instanceId, String connectionDescriptor) {
		// Must be set before construction: the constructor needs the descriptor, as the TextClient
		// built without one at the end of the configuration test shows by throwing.
		System.setProperty("upper.client." + name + ".connectionDescriptor", connectionDescriptor);
		return new TextClient(name, instanceId);
	}

	@Test
	public void configurationPrefersInstanceKeyThenClientKeyThenDefault() {
		// Client-level key (service.client.name.key) for every instance of "config"; the next two
		// lines add instance-level keys that take priority for instances 2 and 3.
		System.setProperty("upper.client.config.responseTimeout", "7");
		System.setProperty("upper.client.config.2.responseTimeout", "9");
		System.setProperty("upper.client.config.3.responseTimeout", "0");
		assertEquals(7, client("config", "1", "loopback://test").getResponseTimeout());
		assertEquals(9, client("config", "2", "loopback://test").getResponseTimeout());
		// Instance 3's configured 0 is not used as is: the expected timeout is 1.
		assertEquals(1, client("config", "3", "loopback://test").getResponseTimeout());
		// No key is set for "defaults", so the default of 60 applies.
		assertEquals(60, client("defaults", "1", "loopback://test").getResponseTimeout());
		assertThrows(EClientException.class, () -> new TextClient("unconnected", "1"));
	}

	@Test
	public void synchronousRequestsGetTheirOwnResponses() {
		TextClient client = client("sync", "1", "loopback://test");
		long first = client.send("one", false);
		assertEquals("ONE", client.<TextMessage>waitForResponse(first, 5).text);
		long second = client.send("two", false);
		assertEquals("TWO", client.<TextMessage>waitForResponse(second, 5).text);
		// Request ids are numbered per client, starting from 0.
		assertEquals(0, first);
		assertEquals(1, second);
		// A response can be collected only once; a second wait on the same id is refused.
		assertThrows(EClientException.class, () -> client.waitForResponse(second, 5));
		client.close();
	}

	@Test
	public void concurrentSendersGetTheirOwnResponses() throws Exception {
		TextClient client = client("concurrent", "1", "loopback://test");
		client.open();
		Callable<Void> sender = () -> {
			// Each of the four senders queues 5000 requests before waiting on any, so many
			// responses are outstanding at once; prefixing the text with the thread name makes
			// every expected answer unique.
			long[] requestIds = new long[5000];
			for (int i = 0; i < requestIds.length; i++) {
				requestIds[i] = client.send(Thread.currentThread().getName() + i, false);
			}
			for (int i = 0; i < requestIds.length; i++) {
				assertEquals((Thread.currentThread().getName() + i).toUpperCase(), client.<TextMessage>waitForResponse(requestIds[i], 5).text);
			}
			return null;
		};
		ExecutorService senders = Executors.newFixedThreadPool(4);
		for (Future<Void> result : senders.invokeAll(Arrays.asList(sender, sender, sender, sender))) {
			// get() rethrows any assertion failure raised inside a sender thread.
			result.get();
		}
		senders.shutdown();
		client.close();
	}

	@Test
	public void unansweredRequestTimesOut() {
		TextClient client = client("unanswered", "1", "loopback://nobody");
		long requestId = client.send("lost", false);
		// With a 1-second wait and no service at "nobody", the exception message must be exactly
		// "timed out".
		assertEquals("timed out", assertThrows(EClientException.class, () -> client.waitForResponse(requestId, 1)).getMessage());
		client.close();
	}

	@Test
	public void asynchronousResponseReachesCallback() throws InterruptedException {
		TextClient client = client("async", "1", "loopback://test");
		// Asynchronous sends are rejected until a callback is registered.
		assertThrows(IllegalStateException.class, () -> client.send("early", true));
		BlockingQueue<Object[]> deliveries = new LinkedBlockingQueue<Object[]>();
		client.registerResponseCallback((requestId, request, response) -> deliveries.add(new Object[] {requestId, request, response}));
		long requestId = client.send("abc", true);
		Object[] delivery = deliveries.poll(5, TimeUnit.SECONDS);
		assertEquals(requestId, delivery[0]);
		assertEquals("abc", ((TextMessage)delivery[1]).text);
		assertEquals("ABC", ((TextMessage)delivery[2]).text);
		// async entries leave the request table when their response arrives
		assertThrows(EClientException.class, () -> client.waitForResponse(requestId, 1));
		client.close();
	}

	@Test
	public void clientsOfOneServiceReceiveOnlyTheirOwnResponses() throws InterruptedException {
		TextClient a = client("routed", "a", "loopback://test");
		TextClient b = client("routed", "b", "loopback://test");
		long fromA = a.send("a", false);
		long fromB = b.send("b", false);
		// Both clients number from 0, so the ids collide and only routing by client identity keeps
		// the responses apart.
		assertEquals(fromA, fromB);
		assertEquals("B", b.<TextMessage>waitForResponse(fromB, 5).text);
		// gives a copy of b's response, had the bus sent one to a, the time to overwrite a's
		Thread.sleep(200);
		assertEquals("A", a.<TextMessage>waitForResponse(fromA, 5).text);
		a.close();
		b.close();
	}

	@Test
	public void closedClientRefusesSendAndOpen() {
		TextClient client = client("closed", "1", "loopback://test");
		client.open();
		client.close();
		// A second close is accepted without error.
		client.close();
		assertEquals(State.Stopped, client.getState());
		assertThrows(EClientException.class, () -> client.send("late", false));
		assertThrows(EClientException.class, client::open);
	}
}
