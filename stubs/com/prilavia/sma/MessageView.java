// Stand-in for the platform's message, not the real platform: callers subclass it to carry their
// own fields; it holds the header fields, tags by index and a reference count.
package com.prilavia.sma;

import com.prilavia.lang.XString;

public class MessageView {

	private final Object[] _tags = new Object[8];
	private long _requestId;
	private XString _requestorId;
	private long _messageSequenceNumber;
	private int _references = 1;

	public long getRequestId() {
		return _requestId;
	}

	public void setRequestId(long requestId) {
		_requestId = requestId;
	}

	public XString getRequestorIdAsRaw() {
		return _requestorId;
	}

	public void setRequestorIdAsRaw(XString requestorId) {
		_requestorId = requestorId;
	}

	public long getMessageSequenceNumber() {
		return _messageSequenceNumber;
	}

	void setMessageSequenceNumber(long messageSequenceNumber) {
		_messageSequenceNumber = messageSequenceNumber;
	}

	public Object getTag(int index) {
		return _tags[index];
	}

	public void setTag(int index, Object tag) {
		_tags[index] = tag;
	}

	public synchronized void acquire() {
		_references++;
	}

	public synchronized void dispose() {
		_references--;
	}
}
