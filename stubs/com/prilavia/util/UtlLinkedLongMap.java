// Stand-in for the platform's long-keyed map, not the real platform: an insertion-ordered
// java.util.LinkedHashMap with boxed keys.
package com.prilavia.util;

import java.util.LinkedHashMap;

public final class UtlLinkedLongMap<T> extends LinkedHashMap<Long, T> {

	public UtlLinkedLongMap(int initialCapacity) {
		super(initialCapacity);
	}
}
