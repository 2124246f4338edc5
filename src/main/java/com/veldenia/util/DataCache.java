package com.veldenia.util;

import android.content.Intent;
import android.os.Parcel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * DataCache is an alternate way to pass data around object types that either can't be serialized
 * through other methods (eg - {@link android.content.Intent#putExtra(String, java.io.Serializable)})
 * or through different Android APIs.
 *
 * Objects put in will be stored in a weak reference, so the cache shouldn't result in a leak.
 *
 */
public class DataCache {
    // Since this IS a cache, it doesn't need to be a singleton really. Neither does putIntentExtra.
    // Still, this works fine.
    protected static DataCache instance;
    /**
     * Values are weak, so the cache alone does not keep an object alive. The caller must hold a
     * strong reference until the receiver has called get.
     */
    protected Map<String, WeakReference> cache;

    protected int count;

    public static DataCache getInstance() {
        if (instance == null) {
            instance = new DataCache();
        }
        return instance;
    }

    public DataCache() {
        cache = new HashMap<String, WeakReference>();
        count = 0;
    }

    /**
     * Put an object into the cache under a generated key.
     *
     * @param object  The object to cache.
     * @return  The key associated with this cached object. Lookup will be based on the same key,
     *   at least until the object would be garbage collected.
     */
    public String put(Object object) {
        // The running counter makes keys unique even for the same object. Storing it twice gives,
        // for example, "12345_0" and then "12345_1". A null object fails here, so putParcelField
        // writes a null key instead.
        String key = Integer.toString(object.hashCode()) + "_" + (count ++);
        cache.put(key, new WeakReference<Object>(object));
        // Collected entries are dropped only here, on each put, by walking the whole map.
        prune();
        return key;
    }

    /**
     * Retrieve an object stored in the cache. If the object has been collected (you
     * shouldn't count on it getting collected soon) or was never stored, null will be
     * returned.
     *
     * @param key  The key to look for.
     * @param <T>  The type of the object.
     * @return The stored object or null if it's either not available, was garbage collected, or
     *   if id is null.
     */
    public <T> T get(String key) {
        WeakReference stored = cache.get(key);
        if (stored == null) {
            return null;
        }
        // Returns null once the object has been collected. The stale entry stays until the next
        // put.
        return (T)stored.get();
    }

    /**
     * Go through all the stored keys and make sure each one is a valid reference. If not, remove
     * it.
     */
    protected void prune() {
        Set<Map.Entry<String, WeakReference>> entries = cache.entrySet();
        for (Iterator<Map.Entry<String, WeakReference>> iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry<String, WeakReference> entry = iterator.next();
            if (entry.getValue().get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Only the key string travels in the Intent. The object lives in this process's static
     * instance, so the receiver must read it in the same process.
     */
    public static <T> void putIntentExtra(Intent intent, String name, T value) {
        intent.putExtra(name, getInstance().put(value));
    }

    public static <T> T getIntentExtra(Intent intent, String name) {
        return getInstance().get(intent.getStringExtra(name));
    }

    public static <T> void putParcelField(Parcel parcel, T object) {
        // A null object is written as a null key, which getParcelField maps back to null.
        if (object == null) {
            parcel.writeString(null);
        } else {
            parcel.writeString(getInstance().put(object));
        }
    }

    public static <T> T getParcelField(Parcel parcel) {
        T value = null;
        String key = parcel.readString();
        if (key != null) {
            value = (T) DataCache.getInstance().get(key);
        }

        return value;
    }

}
