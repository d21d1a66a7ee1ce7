// Stand-in for the platform's object pool, not the real platform: keeps returned items for reuse
// and makes new ones through its factory.
package com.prilavia.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class UtlPool<T extends UtlPool.Item<T>> {

	public interface Factory<T> {
		T createItem(Object param);

		T[] createItemArray(int size);
	}

	public interface Item<T extends Item<T>> {
		/** Called when the item is returned to the pool; releases what the item holds. */
		T init();

		T setPool(UtlPool<T> pool);
	}

	public static final class Params {
		private boolean _threaded;

		public static Params create() {
			return new Params();
		}

		public Params setThreaded(boolean threaded) {
			_threaded = threaded;
			return this;
		}
	}

	private final Factory<T> _factory;
	private final Deque<T> _free;

	private UtlPool(Factory<T> factory, Params params) {
		_factory = factory;
		_free = params._threaded ? new ConcurrentLinkedDeque<T>() : new ArrayDeque<T>();
	}

	public static <T extends Item<T>> UtlPool<T> create(String name, String itemName, Factory<T> factory, Params params) {
		return new UtlPool<T>(factory, params);
	}

	public T get(Object param) {
		T item = _free.poll();
		return item != null ? item : _factory.createItem(param).setPool(this);
	}

	public void put(T item) {
		_free.push(item.init());
	}
}
