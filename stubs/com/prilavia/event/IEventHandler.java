// Stand-in for the platform's event handler, not the real platform.
package com.prilavia.event;

public interface IEventHandler {

	void onEvent(Event event);
}
