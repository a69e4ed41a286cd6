package com.dalbebex.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache in which values are held through soft references, so the garbage collector
 * may reclaim them when memory is low. Entries whose values were reclaimed are dropped
 * from the map. The methods are synchronized, as requests on several threads share one cache.
 */
public class CacheHelper {
	public static final String LOGTAG = "CacheHelper";

	/**
	 * A hash map with soft references to the values which is the real data storage.
	 */
	private final Map<Object, SoftValue> hashData = new HashMap<Object, SoftValue>();

	/**
	 * Queue of reclaimed values.
	 */
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	/**
	 * The subclass of SoftReference that stores reference of the key to cleanup
	 * after the value is reclaimed.
	 */
	private static class SoftValue extends SoftReference<Object> {
		private final Object key;

		/**
		 * Constructs a new instance of this class referring to the given value while
		 * registered with the given queue, and record the key.
		 *
		 * @param value the value to store in the new instance.
		 * @param key the key to store in the new instance.
		 * @param queue the queue to register the new instance with.
		 */
		private SoftValue(Object value, Object key, ReferenceQueue<Object> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	/**
	 * Gets the value associated with the specified key in the cache.
	 *
	 * @param key the key.
	 * @return the value of the key.
	 */
	public synchronized Object get(String key) {
		Object result = null;

		//Get the mapped SoftReference
		SoftReference<?> softReference = hashData.get(key);

		//If the SoftReference is present it may still have been reclaimed by GC
		if (softReference != null) {
			//Get the value from the SoftReference
			result = softReference.get();

			//If the value has been reclaimed by GC
			//Remove the key from the HashMap
			if (result == null) {
				hashData.remove(key);
			}
		}

		return result;
	}

	/**
	 * Puts the key-value pair into a cache.
	 *
	 * @param key the key.
	 * @param value the value.
	 * @return the previous soft reference associated with the specified key, or {@code null}
	 *         if there was no mapping for the key.
	 */
	public synchronized Object put(String key, Object value) {
		processQueue(); // throw out garbage collected values first

		return hashData.put(key, new SoftValue(value, key, queue));
	}

	/**
	 * Removes the key-value pair for a given key.
	 * 
	 * @param key the key.
	 * @return the previous soft reference associated with the specified key, or <code>null</code> if
	 *         there was no mapping for the key.
	 */
	public synchronized Object remove(String key) {
		processQueue(); // throw out garbage collected values first
		return hashData.remove(key);
	}

	public synchronized void clear() {
		processQueue(); // throw out garbage collected values first
		hashData.clear();
	}

	/**
	 * Gets the size of the cache.
	 *
	 * <p>The size returned is not guaranteed to be accurate. Since the garbage collector may
	 * clear the soft reference synchronously or asynchronously, an item not yet
	 * cleared might be counted once.
	 *
	 * @return size the size of the soft cache.
	 */
	public synchronized int getSize() {
		processQueue(); // throw out garbage collected values first
		return hashData.size();
	}

	private void processQueue() {
		SoftValue sv;
		while ((sv = (SoftValue) queue.poll()) != null) {
			hashData.remove(sv.key);
		}
	}
}
