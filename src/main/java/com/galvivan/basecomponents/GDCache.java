package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fixed-size cache that replaces entries in insertion order, round robin over the key slots, and
 * counts hits and misses.
 */
public class GDCache<T> extends GDBase {
	
	// constants
	private final int cacheMaxSize;
	private final HashMap<String,T> cacheMap;
	private final ArrayList<String> cacheKeys;
	
	// run time values
	private int oldestItemIndex;
	private int cacheHitCount;
	private int cacheMissCount;
	
	public GDCache(GDSessionContext aSessionContext,int maxSize) {
		super(aSessionContext);
		cacheMaxSize = maxSize;
		oldestItemIndex = 0;
		cacheMap = new HashMap<>();
		cacheKeys = new ArrayList<>();
		cacheHitCount = 0;
		cacheMissCount = 0;
	}
	
	public void clearCache() {
		oldestItemIndex = 0;
		cacheMap.clear();
		cacheKeys.clear();
		cacheHitCount = 0;
		cacheMissCount = 0;
		
	}

	public void setObject(String aKey,T anObject) {

		try {
			// A key already cached keeps its slot and takes the new value
			if (cacheMap.containsKey(aKey)) {
				cacheMap.put(aKey,anObject);
				return;
			}
			// Add the key or rotate it if have maximum allowed number of keys
			if (cacheKeys.size() >= cacheMaxSize) {
				
				// if oldestItemIndex is out of array, then start over
				oldestItemIndex %= cacheKeys.size();
				
				// The evicted key's value leaves the map before its slot is reused. maxSize must
				// be at least 1, or the modulo above divides by zero; that exception is caught and
				// logged.
				cacheMap.remove(cacheKeys.get(oldestItemIndex));
				cacheKeys.set(oldestItemIndex,aKey);
				
			} else {
				cacheKeys.add(aKey);
			}
			
			cacheMap.put(aKey,anObject);
		
			// Example with max 3: after three inserts the index wraps to 0, so the fourth key
			// replaces slot 0 and the index moves to 1.
			oldestItemIndex = (oldestItemIndex + 1) % cacheKeys.size(); // rotate as "first in" rotates down until reaching max
			
			
		} catch (Exception e) {
			sessionContext.LogError("GDCache.setObject failed. Error " + e.getClass().getName() + ": " + e.getMessage());
		}
	}
	
	public T removeObjectForKey(String aKey) {
		// Removing a key shifts later slots down, which is why the index is wrapped again before
		// the next eviction.
		cacheKeys.remove(aKey);
		return cacheMap.remove(aKey);
	}
	
	public T objectForKey(String aKey) {
		
		T value = cacheMap.get(aKey);
		
		// A stored null cannot be told apart from absence and counts as a miss.
		if (value != null) {
			cacheHitCount++;
		} else {
			cacheMissCount++;
		}
		
		return value;
	}
	
	public int cacheElementCount() {
		return cacheMap.size();
	}
	
	public double hitRate() {
		// Returns 0 before any lookup, avoiding division by zero.
		return (((cacheHitCount + cacheMissCount) == 0) ? 0 : ((double)cacheHitCount) / (cacheHitCount + cacheMissCount));
	}
	
	
}
