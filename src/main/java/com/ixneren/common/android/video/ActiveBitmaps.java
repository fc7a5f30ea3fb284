/*
 * Tracks which bitmap providers a movie needs at each second so that unneeded ones can be
 * released. The constructor builds one key set per second from the bitmap objects, starting five
 * seconds before each object appears. addObjectBitmap registers providers by key in
 * bitmapProviders. releaseUnused, called with the current second, releases and drops every
 * registered provider whose key is not in that second's set. releaseAll empties the map.
 * currentIndex remembers the last second swept, so a repeated call for the same second does
 * nothing.
 */
package com.ixneren.common.android.video;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ActiveBitmaps {
	public Set<String>[] keysPerSecond;
	public Map<String, BitmapProvider> bitmapProviders = new HashMap<String, BitmapProvider>(); 
	public int currentIndex = -1;
	
	public ActiveBitmaps(int durationInSeconds, List<MovieObject> objects) {
		// One set per whole second, so every object's last second must be below durationInSeconds
		// or the indexing below goes out of range.
		keysPerSecond = new Set[durationInSeconds];
		for (int i = 0; i < durationInSeconds; i++) {
			keysPerSecond[i] = new HashSet<String>();
		}
		
		for (MovieObject object:objects) {
			if (!(object instanceof MovieBitmapObject)) {
				continue;
			}
			
			MovieBitmapObject bitmapObject = (MovieBitmapObject) object;
			
			// Example: start 12500 ms and end 15000 ms give seconds 12 and lastSecond 14, so keys
			// go into seconds 7 to 14. The -1 stops an end that falls exactly on a second from
			// claiming that next second.
			int seconds = object.getStartTime() / 1000;
			int lastSecond = (object.getEndTime() - 1) / 1000;
			for (int s = Math.max(0, seconds - 5); s <= lastSecond; s++) {
				BitmapProvider bitmapProvider = bitmapObject.getProvider();
				if (bitmapProvider != null) {
					String key = bitmapProvider.getKey();
					if (key != null) {
						keysPerSecond[s].add(key);
					}
					
					// A cut bitmap is made from its source, so the source's key is kept alive for
					// the same seconds and is not released while the cut still needs it.
					if (bitmapProvider instanceof CutBitmapProvider) {
						CutBitmapProvider cutBitmapProvider = (CutBitmapProvider) bitmapProvider;
						BitmapProvider source = cutBitmapProvider.getSource();
						String sourceKey = source.getKey();
						if (sourceKey != null) {
							keysPerSecond[s].add(sourceKey);
						}
					}
				}
			}
		}
	}
	
	private void addProvider(Context context, BitmapProvider bitmapProvider, int fromSecond, int toSecond) {
		String key = bitmapProvider.getKey();
		
		// The first provider registered under a key is kept; a later one with the same key is
		// ignored. A cut provider's source is still registered through the recursive call.
		BitmapProvider existingProvider = bitmapProviders.get(key);
		if (existingProvider == null) {
			bitmapProviders.put(key, bitmapProvider);
		}

		if (bitmapProvider instanceof CutBitmapProvider) {
			CutBitmapProvider cutBitmapProvider = (CutBitmapProvider) bitmapProvider;
			BitmapProvider source = cutBitmapProvider.getSource();
			addProvider(context, source, fromSecond, toSecond);
		}
		
	}
	
	
	public void releaseUnused(Context c, int seconds) {
		// Skips the sweep when this second was already processed.
		if (currentIndex == seconds) {
			return;
		}
		Set<String> freshKeys = keysPerSecond[seconds];
		
		Iterator<String> iter = bitmapProviders.keySet().iterator();
		while (iter.hasNext()) {
			String k = iter.next();
			
			if (!freshKeys.contains(k)) {
				bitmapProviders.get(k).release(c);
				// Removing through the iterator keeps the iteration valid while entries are
				// dropped.
				iter.remove();
			}
		}
		
		currentIndex = seconds;
	}
	
	public void addObjectBitmap(Context c, MovieBitmapObject object, int fromSecond, int durationSeconds) {
		BitmapProvider bitmapProvider = object.getProvider();
		
		if (bitmapProvider == null) {
			return;
		}
		
		addProvider(c, bitmapProvider, fromSecond, durationSeconds);
	}
	
	public void releaseAll(Context c) {
		for (BitmapProvider p : bitmapProviders.values()) {
			p.release(c);
		}
		bitmapProviders.clear();
	}
}
