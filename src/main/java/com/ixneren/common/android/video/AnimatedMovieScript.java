/*
 * Collects movie objects in an ordered list that callers read through getObjects, which returns
 * the live list. Every bitmap object is made in insertBitmap, which first routes its provider
 * through getSharedProvider. As a result, all objects whose providers have equal keys share one
 * provider instance. The add methods append by passing the current list size as the index. The
 * insert methods place the object at the given position and shift later objects back.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The script of a movie
 */
public class AnimatedMovieScript {

	private List<MovieObject> objects;
	private Map<String, BitmapProvider> providersByKey;
	
	public AnimatedMovieScript() {
		objects = new ArrayList<MovieObject>(); 
		
		providersByKey = new HashMap<String, BitmapProvider>();
	}
	
	/**
	 * The first provider seen for a key is kept and reused. A later provider with the same key is
	 * discarded, so two resource providers for the same resource id both end up using the first
	 * one.
	 */
	private BitmapProvider getSharedProvider(BitmapProvider bitmapProvider) {
		BitmapProvider existing = providersByKey.get(bitmapProvider.getKey());
		if (existing != null) {
			return existing;
		}
		
		providersByKey.put(bitmapProvider.getKey(), bitmapProvider);
		return bitmapProvider;
	}
	
	public MovieBitmapObject addBitmap(int resourceId, int startTime, int duration) {
		return addResourceBitmap(objects.size(), resourceId, startTime, duration);
	}
	
	public MovieBitmapObject addResourceBitmap(int index, int resourceId, int startTime, int duration) {
		return insertBitmap(index, new ResourceBitmapProvider(resourceId), startTime, duration);
	}
	
	public MovieBitmapObject insertMemoryBitmap(int index, Bitmap bitmap, int startTime, int duration) {
		return insertBitmap(index, new MemoryBitmapProvider(bitmap), startTime, duration);
	}
	
	public MovieBitmapObject insertBitmap(int index, BitmapProvider bitmapProvider, int startTime, int duration) {
		MovieBitmapObject object = MovieBitmapObject.create(getSharedProvider(bitmapProvider), startTime, duration);
		// The index must be between 0 and the list size; objects at or after it move one place
		// back.
		objects.add(index, object);
		return object;
	}
	
	public MovieBitmapObject addMemoryBitmap(Bitmap bitmap, int startTime, int duration) {
		return insertMemoryBitmap(objects.size(), bitmap, startTime, duration);
	}
	
	public MovieBitmapObject addProvidedBitmap(BitmapProvider bp, int startTime, int duration) {
		return insertBitmap(objects.size(), bp, startTime, duration);
	}
	
	public List<MovieObject> getObjects() {
		return objects;
	}
}
