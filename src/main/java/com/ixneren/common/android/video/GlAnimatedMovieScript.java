/*
 * Builds the ordered object list of a GL movie, holding bitmaps, tile animations, clip rects,
 * videos, audio effects and audio tracks, each with a start frame and duration. Bitmap and tiles
 * providers go through getSharedProvider, so providers with equal keys share one instance; video
 * providers are used as given. insertObject and appendObject add to the list. getDuration computes
 * the latest end time, caps it by maxDurationMs and caches it. insertObject, appendObject,
 * setMaxDuration and removeAudioEffects each reset that cache. After removeAudioEffects,
 * addAudioEffect adds nothing.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;

import com.ixneren.common.android.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The script of a GL based movie.
 */
public class GlAnimatedMovieScript {
	public enum AudioFadeBehaviour {FADE_OUT_BACKGROUND_MUSIC, NO_FADE_OUT};
	
	private List<GlScriptObject> objects;
	
	private float aspectRatio;
	/**
	 * Zero means not yet computed, so a script whose objects all end at 0 recomputes on every
	 * call.
	 */
	private int cachedDuration = 0;
	/**
	 * Zero or less means the duration is not capped.
	 */
	private int maxDurationMs = 0;
	
	private AudioFadeBehaviour audioFadeBehaviour = AudioFadeBehaviour.NO_FADE_OUT;
	
	/**
	 * Cleared only by removeAudioEffects and never set back in this class.
	 */
	private boolean audioEnabled = true;
	
	private Map<String, BitmapProvider> providersByKey;
	
	/**
	 * Incremented for each audio track, so tracks get ids 0, 1, 2 in the order they are added.
	 */
	int nextTrackId = 0;

	/**
	 * @param aspectRatio the aspect ratio (width/height) of this script
	 */
	public GlAnimatedMovieScript(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		objects = new ArrayList<GlScriptObject>(); 
		
		providersByKey = new HashMap<String, BitmapProvider>();
	}
	
	/**
	 * The first provider seen for a key is kept and later ones with that key are discarded.
	 */
	private BitmapProvider getSharedProvider(BitmapProvider bitmapProvider) {
		BitmapProvider existing = providersByKey.get(bitmapProvider.getKey());
		if (existing != null) {
			return existing;
		}
		
		providersByKey.put(bitmapProvider.getKey(), bitmapProvider);
		return bitmapProvider;
	}
	
	/**
	 * Translates all objects of this script
	 */
	public void translateAll(float dx, float dy) {
		for (GlScriptObject obj : objects) {
			obj.translate(dx, dy, false);
		}
		
	}
	
	/**
	 * Scales all objects of this script from the origin
	 */
	public void scaleAll(float scale) {
		for (GlScriptObject obj : objects) {
			obj.scaleFromOrigin(scale, false);
		}
	}
	
	public void setAudioFadeBehaviour(AudioFadeBehaviour audioFadeBehaviour) {
		this.audioFadeBehaviour = audioFadeBehaviour;
	}
	
	public void setMaxDuration(int maxDurationMs) {
		this.maxDurationMs = maxDurationMs;
		// Resets the cache so the new cap applies at the next getDuration.
		this.cachedDuration = 0;
	}
	
	public void insertObject(int index, GlScriptObject object) {
		objects.add(index, object);
		// A new object may end later than the cached duration, so the cache is reset.
		cachedDuration = 0;
	}
	
	public void appendObject(GlScriptObject object) {
		objects.add(object);
		cachedDuration = 0;
	}
	
	public GlScriptAnimatedBitmapObject insertTilesBitmap(int index, TilesBitmapProvider tilesBitmapProvider, int startFrame, int duration) {
		// If a non-tiles provider was registered earlier under the same key, this cast throws
		// ClassCastException.
		GlScriptAnimatedBitmapObject object = GlScriptAnimatedBitmapObject.create((TilesBitmapProvider) getSharedProvider(tilesBitmapProvider), startFrame, duration);
		insertObject(index, object);
		return object;
	}
	
	public GlScriptAnimatedBitmapObject addTilesBitmap(TilesBitmapProvider tilesBitmapProvider, int startFrame, int duration) {
		return insertTilesBitmap(objects.size(), tilesBitmapProvider, startFrame, duration);
	}
	
	public void addAudioEffect(String effectName, int startFrame, int duration, String path, float volume) {
		// When audio is disabled the call is silently ignored.
		if (audioEnabled) {
			GlScriptAudioEffectObject object = new GlScriptAudioEffectObject(effectName, startFrame, duration, path, volume);
			insertObject(objects.size(), object);
		}
	}
	
	public GlScriptBitmapObject addResourceBitmap(int resourceId, int startFrame, int duration) {
		return insertResourceBitmap(objects.size(), resourceId, startFrame, duration);
	}
	
	public GlScriptBitmapObject insertResourceBitmap(int index, int resourceId, int startFrame, int duration) {
		return insertBitmap(index, new ResourceBitmapProvider(resourceId), startFrame, duration);
	}
	
	public GlScriptBitmapObject insertMemoryBitmap(int index, Bitmap bitmap, int startFrame, int duration) {
		return insertBitmap(index, new MemoryBitmapProvider(bitmap), startFrame, duration);
	}
	
	public GlScriptBitmapObject insertBitmap(int index, BitmapProvider bitmapProvider, int startFrame, int duration) {
		GlScriptBitmapObject object = GlScriptBitmapObject.create(getSharedProvider(bitmapProvider), startFrame, duration);
		insertObject(index, object);
		return object;
	}
	
	public GlScriptBitmapObject addMemoryBitmap(Bitmap bitmap, int startFrame, int duration) {
		return insertMemoryBitmap(objects.size(), bitmap, startFrame, duration);
	}
	
	public GlScriptBitmapObject addBitmap(BitmapProvider bitmapProvider, int startFrame, int duration) {
		return insertBitmap(objects.size(), bitmapProvider, startFrame, duration);
	}
	
	public GlScriptClipRectObject addClipRect(int startFrame, int duration) {
		GlScriptClipRectObject object = GlScriptClipRectObject.createFullScreen(startFrame,  duration);
		appendObject(object);
		return object;
	}
	
	public GlScriptClipRectObject insertClipRect(int index, int startFrame, int duration) {
		GlScriptClipRectObject object = GlScriptClipRectObject.createFullScreen(startFrame,  duration);
		insertObject(index, object);
		return object;
	}
	
	public GlScriptClipRectObject addClipRectOutside(int startFrame, int duration) {
		GlScriptClipRectObject object = GlScriptClipRectObject.create(startFrame,  duration);
		appendObject(object);
		return object;
	}
	
	public GlScriptClipRectObject insertClipRectOutside(int index, int startFrame, int duration) {
		GlScriptClipRectObject object = GlScriptClipRectObject.create(startFrame,  duration);
		insertObject(index, object);
		return object;
	}
	
	public void setMask(GlScriptObject object, DynamicMask mask, int startFrame) {
		// Only video and bitmap objects are accepted. The mask starts at the given frame of the
		// object.
		Log.mustBeTrueWithMessage(object instanceof GlScriptVideoObject || object instanceof GlScriptBitmapObject, "Can not set mask to object of type: " + object.getClass().getSimpleName());
		object.addDynamicMask(mask, startFrame);
	}

	public void addAudioTrack(String path, int startTime, int startOffsetWithinFile, int duration, float volume, GlScriptAudioTrackObject.TrackType trackType) {
		// Post-increment gives this track the current id and advances the counter for the next
		// track.
		GlScriptAudioTrackObject audioTrackObject = new GlScriptAudioTrackObject(nextTrackId ++, path, false, startTime, startOffsetWithinFile, duration, volume, trackType);
		insertObject(objects.size(), audioTrackObject);
	}

	public GlScriptVideoObject insertVideo(
			int index,
			GlVideoProvider videoProvider,
			int startFrame,
			int duration) {

		// The video provider is not deduplicated, so each video object keeps its own provider.
		GlScriptVideoObject object = GlScriptVideoObject.create(videoProvider, startFrame, duration);

		insertObject(index, object);
		return object;
	}

	public GlScriptVideoObject addVideo(GlVideoProvider videoProvider, int startFrame, int duration) {
		return insertVideo(objects.size(), videoProvider, startFrame, duration);
	}
	
	public void removeAudioEffects() {
		audioEnabled = false;
		cachedDuration = 0;
		
		// Walking backward keeps the indices of elements not yet visited unchanged as items are
		// removed.
		for (int i = objects.size() - 1; i >= 0; i--) {
			GlScriptObject object = objects.get(i);
			if (object instanceof GlScriptAudioEffectObject) {
				objects.remove(i);
			}
		}
	}
	
	public float getAspectRatio() {
		return aspectRatio;
	}
	
	public AudioFadeBehaviour getAudioFadeBehaviour() {
		return audioFadeBehaviour;
	}
	
	public int getDuration() {
		if (cachedDuration > 0) {
			return cachedDuration;
		}
		
		cachedDuration = 0;
		for (GlScriptObject o : objects) {
			// Example: objects spanning 0 to 1000 and 500 to 2500 give 2500; with maxDurationMs
			// 2000 the result is 2000.
			cachedDuration = Math.max(cachedDuration, o.getStartFrame() + o.getDuration());
		}
		
		if (maxDurationMs > 0) {
			cachedDuration = Math.min(cachedDuration, maxDurationMs);
		}
		
		return cachedDuration;
	}
	
	public List<GlScriptObject> getObjects() {
		return objects;
	}

	public int indexOfObject(GlScriptObject object) {
		// Uses equals, and returns -1 when the object is not in the script.
		return objects.indexOf(object);
	}
}
