/*
 * Runs request/response exchanges over a message bus: requests go out on the "requests" channel,
 * and replies come back on a "responses" channel filtered to this client's id. The constructor
 * reads configuration, builds the bus descriptor and sets up a pool of request table entries. On
 * each send a pooled entry is attached to the message, and the binding's sequence number generator
 * moves it into the request table under the new request id. Replies found in that table either
 * wake a thread blocked in waitForResponse or go to the registered callback. The table's monitor
 * guards both the table and the id counter, and open moves the client from Initialized to Started,
 * which sending requires.
 */
package com.prilavia.client;

import com.prilavia.aep.AepEngine;
import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlLinkedLongMap;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlPool.Factory;
import com.prilavia.util.UtlPool.Item;
import com.prilavia.util.UtlThrowable;

public abstract class AbstractClient {

	/**
	 * Tracks one outstanding request: the request view, the response once it arrives, an error
	 * slot, and whether the reply goes to the callback (async) or to a waiting thread.
	 */
	private static final class RequestTableEntry implements Item<RequestTableEntry> {
	    
		Exception error;
		MessageView request;
		MessageView response;
		boolean async;
		private UtlPool<RequestTableEntry> _pool;
		
		/**
		 * Hands the entry back to the pool it came from; an entry that never had a pool set is
		 * left alone.
		 */
		final void dispose() {
			if (_pool != null) {
			    _pool.put(this);				
			}
		}
	
		/**
		 * Resets every field for reuse, so a response or error left from an earlier use cannot
		 * satisfy a new wait.
		 */
		final RequestTableEntry init(MessageView view, boolean async) {
			error = null;
			request = view;
			response = null;
			this.async = async;
			return this;
		}

		@Override
		public final RequestTableEntry init() {
			request.dispose();
			if (response != null) response.dispose();
			return this;
		}

		@Override
		public final RequestTableEntry setPool(UtlPool<RequestTableEntry> pool) {
			_pool = pool;
			return this;
		}

		@SuppressWarnings("unused")
		public final UtlPool<RequestTableEntry> getPool() {
			return _pool;
		}
	}

	
	/**
	 * Supplies the pool with fresh entries and arrays of entries; new entries start empty until
	 * init(view, async) fills them.
	 */
	private static final class RequestTableEntryPoolFactory implements Factory<RequestTableEntry> {
	    @Override
	    public final RequestTableEntry createItem(final Object param) {
	        return new RequestTableEntry();
	    }

		@Override
		public final RequestTableEntry[] createItemArray(int size) {
			return new RequestTableEntry[size];
		}
	};
	
	/**
	 * Handles only events of type 105, cast to MessageEvent: messages on channel id 2 go to
	 * onResponse, and messages on any other channel are logged as request-channel traffic and
	 * dropped. Other event types are ignored.
	 */
	private final class EventHandler implements IEventHandler {
		
		public final void onEvent(Event event) {
			switch (event.getType()) {
			case 105: 			
				MessageEvent messageEvent = (MessageEvent)event;
				if (messageEvent.getMessageChannel().getId() == 2) {
					onResponse(messageEvent.getMessageView());
				} else {
					_tracer.log("Received message on request channel. Discarding...", Level.WARNING);
				}
				break;					
			}
		}
	}
	
	/**
	 * The binding asks this for each outbound message's sequence number, and the value returned is
	 * also the key in the request table, so the sequence number and the request id are the same
	 * number.
	 */
	private final class SequenceNumberGenerator implements MessageBusBinding.SequenceNumberGenerator {
        @Override
        public final long nextSno(MessageView message) {
            return addMessageToRequestTable(message);
        }
	}
	
	private final String _clientName;
    private final String _serviceName;
	private final String _clientInstanceId;
	private final XString _clientId;
    private final String _clientConfigParamPrefix;
    private final String _clientInstanceConfigParamPrefix;
	private final String _globallyUniqueClientName;
	private final MessageBusDescriptor _busDescriptor;
	private final EventHandler _eventHandler;
	private final UtlLinkedLongMap<RequestTableEntry> _requestTable;
	private final RequestTableEntryPoolFactory _requestTableEntryPoolFactory;
	private final UtlPool<RequestTableEntry> _requestTableEntryPool;
	private final SequenceNumberGenerator _snoGenerator;
    private final Tracer _tracer;
    private final String _tracePrefix;
    
    
    /**
     * Volatile so that a callback set by registerResponseCallback is visible to other threads
     * reading it in sendRequest and onResponse.
     */
    private volatile IClientResponseCallback _responseCallback;
	private MessageChannel _requestChannel;
	private MessageBusBinding _binding;
	/**
	 * Next request id; read and incremented only while holding the _requestTable monitor.
	 */
	private long _sno;
	private State _state;
	
	private String _connectionDescriptor;
	private int _responseTimeout;
	

	public static enum State {
		Initialized,
		Started,
		Reconnecting,
		Stopped
	}
	
	
	/**
	 * Prefixes must be built before loadConfig, and loadConfig must run before
	 * createMessageBusDescriptor, which reads _connectionDescriptor. Example: service "svc",
	 * client "c" and instance "1" give client id "c-1", unique name "svc.client.c.1" and config
	 * prefixes "svc.client.c" and "svc.client.c.1". Any failure comes out as an EClientException.
	 */
	protected AbstractClient(String serviceName, String clientName, String clientInstanceId) {
	    try {
	        if (clientName == null) throw new IllegalArgumentException("client name cannot be null");
	        if (serviceName == null) throw new IllegalArgumentException("service name cannot be null");
			_clientName = clientName;
			_serviceName = serviceName;
			_clientInstanceId = clientInstanceId;
            _clientId = XString.create(_clientName + "-" + _clientInstanceId);
			_globallyUniqueClientName = _serviceName + ".client." + _clientName + "." + _clientInstanceId;
			_tracer = Tracer.create("nv.client", Level.INFO);
			_tracePrefix = "[" + _globallyUniqueClientName + "] ";
			_clientConfigParamPrefix = _serviceName + ".client." + _clientName;
			_clientInstanceConfigParamPrefix = _clientConfigParamPrefix + "." + _clientInstanceId;
			loadConfig();
			_requestTable = new UtlLinkedLongMap<RequestTableEntry>(10000);
			_requestTableEntryPoolFactory = new RequestTableEntryPoolFactory();
			_requestTableEntryPool = UtlPool.create(
					"requestTable.entry", 
					"RequestTableEntry", 
					_requestTableEntryPoolFactory,
					UtlPool.Params.create().setThreaded(true));
			_snoGenerator = new SequenceNumberGenerator();
			_busDescriptor = createMessageBusDescriptor();
			_eventHandler = new EventHandler();
			_state = State.Initialized;
	    } catch (Exception ex) {
	        if (ex instanceof EClientException) throw ((EClientException)ex);
	        throw new EClientException(ex);
	    }
	}
	
	/**
	 * The instance key wins over the client key, which wins over the default. For suffix
	 * "responseTimeout" the lookup order is "svc.client.c.1.responseTimeout", then
	 * "svc.client.c.responseTimeout", then 60. The fallback value is computed before the outer
	 * lookup runs.
	 */
	private final int getConfigValue(String suffix, int defaultValue) {
		return Config.getValue(
			_clientInstanceConfigParamPrefix + "." + suffix,
			Config.getValue(
					_clientConfigParamPrefix + "." + suffix,
					defaultValue
				)
		);
	}
	
	private final String getConfigValue(String suffix, String defaultValue) {
		return Config.getValue(
			_clientInstanceConfigParamPrefix + "." + suffix,
			Config.getValue(
					_clientConfigParamPrefix + "." + suffix,
					defaultValue
				)
		);
	}
	
	private final void loadConfig() {
		_connectionDescriptor = getConfigValue("connectionDescriptor", null);
		// Clamps to at least one second, so a configured 0 or -5 becomes 1.
		_responseTimeout = Math.max(1, getConfigValue("responseTimeout", 60));
	    // The level check skips building these strings when config-level tracing is off.
	    if (_tracer.getLevel().val <= Level.CONFIG.val) {
	    	_tracer.log(_tracePrefix + "Client '" + _globallyUniqueClientName + " config {", Level.CONFIG);
	    	_tracer.log(_tracePrefix + "...connectionDescriptor=" + _connectionDescriptor, Level.CONFIG);
	    	_tracer.log(_tracePrefix + "...responseTimeout= " + _responseTimeout, Level.CONFIG);
	    	_tracer.log(_tracePrefix + "}", Level.CONFIG);
	    }
	}
	
	/**
	 * Reuses a stored descriptor under the unique client name if one exists, otherwise creates
	 * one. AepEngine then configures it with the service name and the channel keys, which are null
	 * when not configured.
	 */
	private final MessageBusDescriptor getAbstractBusDescriptor() throws SmaException {
	    MessageBusDescriptor busDescriptor;
	    if (MessageBusDescriptor.exists(_globallyUniqueClientName)) {
	        busDescriptor =  MessageBusDescriptor.load(_globallyUniqueClientName);
	    } else {
	        busDescriptor =  MessageBusDescriptor.create(_globallyUniqueClientName);
	    }
		return AepEngine.configureClientBusDescriptor(
			busDescriptor,
			_serviceName,
			getConfigValue("requestsChannelKey", null),
			getConfigValue("responsesChannelKey", null)
		);
	}
	
	private final MessageBusDescriptor createMessageBusDescriptor() throws Exception {
		MessageBusDescriptor busDescriptor = getAbstractBusDescriptor();
		// An explicitly configured connection descriptor replaces whatever provider config the
		// loaded descriptor carried.
		if (_connectionDescriptor != null) {
			busDescriptor.setProviderConfig(_connectionDescriptor);
		}
		// Fails construction early when no provider is set, rather than leaving the failure to the
		// first open.
		if (busDescriptor.getProviderConfig().get("Provider") == null) {
			throw new IllegalStateException("message bus connection descriptor has not been configured");
		}
		// allow concurrent sends
		busDescriptor.setProviderConfigProperty("enable_concurrent_sends", "true");
		// set client id filter
		MessageChannelDescriptor channel = busDescriptor.getChannel("responses");
		// For client id "c-1" the filter becomes "clientId=c-1". It matches the requestor id
		// written onto each request in addMessageToRequestTable, so only this client's replies
		// reach it.
		channel.setChannelFilter("clientId=" + _clientId.getValue());
		return busDescriptor;
	}

	@SuppressWarnings("unused")
	private final void dispatchReplies(Exception error) {
		synchronized(_requestTable) {
			for (RequestTableEntry entry : _requestTable.values()) {
				entry.error = error;
			}
			_requestTable.clear();
			_requestTable.notifyAll();
		}
	}
	
	/**
	 * The response's request id is the key the entry was stored under. A sync entry stays in the
	 * table for its waiter to remove. An async entry is removed here, and the callback runs after
	 * the lock is released, so user code does not block senders or waiters.
	 */
	private final void onResponse(MessageView response) {
	    long sno = response.getRequestId();
	    if (_tracer.debug) _tracer.log(_tracePrefix + "Received response for request #" + sno, Level.DEBUG);
	    RequestTableEntry entry;
	    synchronized(_requestTable) {
	        entry = _requestTable.get(sno);
	        if (entry != null) {
	        	if (_tracer.debug) _tracer.log(_tracePrefix + "Found request table entry for request #" + sno + ".", Level.DEBUG);
		        entry.response = response;
		        // A reference is acquired on the view before it is kept past this event.
		        entry.response.acquire();
		        if (entry.async) {
		        	if (_tracer.debug) _tracer.log(_tracePrefix + "Request is async. Removing from table...", Level.DEBUG);
		            _requestTable.remove(sno);
		        } else {
		        	if (_tracer.debug) _tracer.log(_tracePrefix + "Request is a sync request. Waking up waiters...", Level.DEBUG);
	        		_requestTable.notifyAll();
		        }
	        } else {
	        	_tracer.log("Request #" + sno + " not found for inbound response. Discarding response...", Level.WARNING);
	        }
	    }
	    
	    // Callback exceptions are logged, not rethrown, and the finally returns the entry to the
	    // pool whether or not a callback is registered.
	    if (entry != null && entry.async) {
	        try {
	            if (_responseCallback != null) {
	            	if (_tracer.debug) _tracer.log(_tracePrefix + "Request is async. Dispatching to user...", Level.DEBUG);
	                try {
	                    _responseCallback.handleResponse(entry.request.getRequestId(), entry.request, entry.response);
	                } catch (Throwable t) {
                        _tracer.log(UtlThrowable.prepareStackTrace(t), Level.WARNING);
                    }
	            } else {
	            	_tracer.log(_tracePrefix + "Discarding response for request #" + entry.request.getRequestId() + " [No registered reply callback]", Level.DEBUG);	            	
	            }
	        } finally {
	            entry.dispose();
	        }
	    }
	}
	
	/**
	 * The generator is installed and the responses channel joined before start, so every outbound
	 * request gets a table entry and replies have a place to arrive.
	 */
	private final void openMessagingConnection() throws Exception {
		_binding = MessageBusBindingFactory.getInstance().createBinding(
			_globallyUniqueClientName, 
			_busDescriptor,
			_eventHandler
		);
		_binding.setSequenceNumberGenerator(_snoGenerator);
		_requestChannel = _binding.getMessageChannel("requests");
		MessageChannel responseChannel = _binding.getMessageChannel("responses");
		responseChannel.join(0);
		_binding.start();
	}
	
	/**
	 * Called by the binding during sendMessage. It takes the entry that sendRequest stored in tag
	 * 5, files it under the new id, and stamps the request id and client id onto the message.
	 */
	private final long addMessageToRequestTable(MessageView message) {
        long requestId;
        synchronized (_requestTable) {
            // Ids start at 0 and rise by one per sent request. Taken under the table lock, because
            // the descriptor enables concurrent sends.
            requestId = _sno++;
            message.setRequestId(requestId);
            message.setRequestorIdAsRaw(_clientId);
            _requestTable.put(requestId, (RequestTableEntry)message.getTag(5));
        }
        // Clearing tag 5 leaves the request table as the only place that holds the entry.
        message.setTag(5, null);
	    return requestId;
	}
	/**
	 * Close failures are logged instead of thrown, so close() still reaches its state change.
	 */
	private final void closeMessagingConnection() {
		try {
			_binding.close(0);
		} catch (SmaException ex) {
			String error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			_tracer.log(_tracePrefix + "Failed to close messaging connection [" + error + "]" , Level.WARNING);
		}
	}
	
	public final AbstractClient registerResponseCallback(IClientResponseCallback cb) {
	    _responseCallback = cb;
	    return this;
	}
	/**
	 * Only Initialized leads to a connection; every other state throws, so a client that has been
	 * closed cannot be reopened.
	 */
	public final void open() {
	    try {
            switch(_state) {
            case Initialized:
                openMessagingConnection();
                _state = State.Started;
                break;
            case Reconnecting:
            case Started:
            case Stopped:
                throw new IllegalStateException("client already open");
            }
        } catch (Exception ex) {
            if (ex instanceof EClientException) throw ((EClientException)ex);
            throw new EClientException(ex);
        }
	}
	
	public final void setResponseTimeout(int timeoutInSeconds) {
	    // Rejects non-positive values, while the configuration path clamps them to 1 instead.
	    if (timeoutInSeconds <= 0) {
	        throw new IllegalArgumentException("timeout must be > 0");
	    }
	    _responseTimeout = timeoutInSeconds;
	}
	
	public final int getResponseTimeout() {
	    return _responseTimeout;
	}
	
	public final String getServiceName() {
	    return _serviceName;
	}
	
	public final String getName() {
		return _clientName;
	}
	
	public final String getInstanceId() {
		return _clientInstanceId;
	}
	
	public final State getState() {
		return _state;
	}
	
	/**
	 * An async request needs a callback first, because its reply is dispatched only there. From
	 * Initialized the client opens and retries, landing in the Started case. The entry goes in tag
	 * 5 so nextSno can file it while sendMessage runs, and the id returned is the one
	 * addMessageToRequestTable set on the request.
	 */
	protected final long sendRequest(MessageView request, boolean async) {
	    if (async && _responseCallback == null) {
	        throw new IllegalStateException("response callback needs to be registered for async request-response");
	    }
	    if (_tracer.debug) _tracer.log(_tracePrefix + "Sending request (state=" + _state + ")", Level.DEBUG);
	    try {
    		switch(_state) {
    		case Initialized:
    		    open();
    		    return sendRequest(request, async);
    		case Started:
    			RequestTableEntry entry = _requestTableEntryPool.get(null).init(request, async);
    			request.setTag(5, entry);
    			_requestChannel.sendMessage(request, 0);
    			if (_tracer.debug) _tracer.log(_tracePrefix + "Request sent (# " + request.getMessageSequenceNumber() + ")", Level.DEBUG);
                return request.getRequestId();
    		case Reconnecting:
    			throw new EClientException("messaging connection is down");
    		case Stopped:
    			throw new IllegalStateException("illegal state '" + _state + "'");
    		default:
    		    throw new IllegalStateException("unknown state '" + _state + "'");
    		}
	    } catch (Exception ex) {
	        if (ex instanceof EClientException) throw ((EClientException)ex);
            throw new EClientException(ex);
	    }
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T waitForResponse(long requestId, int timeoutInSeconds) {
	    try {
    		switch(_state) {
    		case Stopped:
    			throw new IllegalStateException("illegal state '" + _state + "'");
    		case Started:
    		case Reconnecting:
    			if (_tracer.debug) _tracer.log(_tracePrefix + "Waiting for response for # " + requestId, Level.DEBUG);
    			synchronized (_requestTable) {
    				RequestTableEntry entry = _requestTable.get(requestId);
    				if (entry == null) {
    					throw new IllegalArgumentException("invalid request id #" + requestId);
    				}
    
    				// A timeout of 60 seconds gives a deadline 60000 ms ahead. The loop waits
    				// again after a wakeup meant for another id, or any wakeup that leaves this
    				// entry's response unset, until the response arrives or the time runs out.
    				long endTime = System.currentTimeMillis() + (timeoutInSeconds * 1000);
    				while (entry.response == null) {
    					long remainingTime = Math.max(0, endTime - System.currentTimeMillis());
    					if (remainingTime <= 0) {
    						break;
    					}
    					if (_tracer.debug) _tracer.log(_tracePrefix + "Remaining time for response for #" + requestId + " is " + remainingTime + "ms", Level.DEBUG);
    					_requestTable.wait(remainingTime);
    				}
    
    				// The entry is removed whether the request timed out or was answered, so a
    				// late reply finds nothing in onResponse and is logged and dropped.
    				_requestTable.remove(requestId);
    				try {
    					if (entry.response == null) {
    						if (_tracer.debug) _tracer.log(_tracePrefix + "Response for request #" + requestId + " timed out", Level.DEBUG);
    						throw new EClientException("timed out");
    					} else {
    						if (_tracer.debug) _tracer.log(_tracePrefix + "Received response for request #" + requestId, Level.DEBUG);
    						entry.response.acquire();
    						return (T)entry.response;
    					}
    				} finally {
    					// The entry goes back to the pool only after an extra reference on the
    					// response has been acquired for the caller.
    					entry.dispose();
    				}
    			}
    		default:
    		    throw new IllegalStateException("unknown state '" + _state + "'");
    		}
	    } catch (Exception ex) {
            if (ex instanceof EClientException) throw ((EClientException)ex);
            throw new EClientException(ex);
	    }
	}
	
	public final void close()  {		
		// Closing twice does nothing the second time. From Initialized no connection exists, and
		// the state stays Initialized.
		switch(_state) {
		case Initialized:
            break;
		case Stopped:
			break;
		case Started:
		case Reconnecting:
			try {
				closeMessagingConnection();
			} finally {
				// The state becomes Stopped even if closing the connection throws.
				_state = State.Stopped;
			}
			break;
		default:
		    throw new IllegalStateException("invalid state '" + _state + "'");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the connection if the client is collected while still open.
		close();
		super.finalize();
	}
}
