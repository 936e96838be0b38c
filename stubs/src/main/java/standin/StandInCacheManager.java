// Stand-in Jira host: atlassian-cache's CacheManager on Guava caches, expiry honoured.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.ManagedCache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

public class StandInCacheManager implements CacheManager {
    private final Map<String, LoadingCache<?, ?>> caches = new ConcurrentHashMap<>();

    private <K, V> LoadingCache<K, V> build(String name, Function<K, V> loader, CacheSettings settings) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (settings.getExpireAfterWrite() != null) {
            builder.expireAfterWrite(settings.getExpireAfterWrite(), TimeUnit.MILLISECONDS);
        }
        LoadingCache<K, V> cache = builder.build(com.google.common.cache.CacheLoader.from(loader::apply));
        caches.put(name, cache);
        return cache;
    }

    /**
     * Atlassian's CacheManager gives back the existing cache when a name is asked for again, but
     * here each call builds a new, empty cache, and getManagedCache then finds only the newest one
     * under that name.
     */
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        LoadingCache<K, V> cache = build(name, loader::load, settings);
        return new Cache<K, V>() {
            public V get(K key) {
                return cache.getUnchecked(key);
            }

            public Collection<K> getKeys() {
                return cache.asMap().keySet();
            }
        };
    }

    public ManagedCache getManagedCache(String name) {
        LoadingCache<?, ?> cache = caches.get(name);
        return cache == null ? null : cache::invalidateAll;
    }

    public <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings) {
        LoadingCache<String, V> cache = build(name, key -> supplier.get(), settings);
        return new CachedReference<V>() {
            public V get() {
                return cache.getUnchecked(name);
            }

            public void reset() {
                cache.invalidateAll();
            }
        };
    }
}
