// Stand-in for the platform's event, not the real platform.
package com.prilavia.event;

public interface Event {

	int getType();
}
