package de.dfki.commons.cached;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.google.common.cache.Cache;
import com.google.common.cache.RemovalListener;

public class GuavaCacheListenerUtil {

	/**
	 * A listener that reports each removal (key, cause and the cache's size afterwards) to the log
	 * consumer. The cache comes from a supplier because it does not exist yet when its builder gets
	 * the listener.
	 */
	public static <K, V> RemovalListener<K, V> createCacheRemovalListener(Supplier<Cache<K, V>> cache, Consumer<String> log) {
		return notification -> {
			Cache<K, V> c = cache.get();
			log.accept("cache entry removed: key=" + notification.getKey() + ", cause=" + notification.getCause()
					+ ", size=" + (c == null ? "?" : c.size()));
		};
	}
}
