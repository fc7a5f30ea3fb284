/*
 * Loads a list of audio effect files into a SoundPool and plays them by an integer effect key.
 * loadEffects loads every effect once and maps each effect's nameHash to the sample id the pool
 * returns. It then waits up to one second for the load-complete callbacks. playEffect looks up the
 * sample id by the same key, so it needs loadEffects to have run first; unknown keys are logged
 * and ignored. After release the pool is null, and load and play then return without doing
 * anything.
 */
package com.ixneren.common.android.media;

import android.media.AudioManager;
import android.media.SoundPool;

import com.ixneren.common.Benchmark;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.video.GlScriptAudioEffectObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class SoundEffectsPlayer {
	private static final String TAG = SoundEffectsPlayer.class.getSimpleName();
	private Collection<GlScriptAudioEffectObject> effects;
	/**
	 * Keys are nameHash() values of the effects; values are the sample ids returned by
	 * SoundPool.load.
	 */
	private Map<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
	private boolean loaded;
	private SoundPool soundPool;
	
	@SuppressWarnings("deprecation")
	SoundEffectsPlayer(List<GlScriptAudioEffectObject> effects, int maxStreams) {
		this.effects = effects;
		soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
	}

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	public void loadEffects() {
		if (loaded) {
			return;
		}
		
		if (soundPool == null) {
			Log.logTrace(TAG, "null sound pool while trying to load");
			return;
		}

		if (effects.size() == 0) {
			return;
		}
		
		
		try {
			Benchmark b = Benchmark.start("loading effects");

			// One count per effect; each callback counts down whatever its status, so failed loads
			// also shorten the wait.
			final CountDownLatch latch = new CountDownLatch(effects.size());
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					latch.countDown();
				}
			});
			for (GlScriptAudioEffectObject e : effects) {
				int soundId = soundPool.load(e.getFilePath(), 1);
				soundIds.put(e.nameHash(), soundId);
			}

			// The await result is ignored: after 1000 ms loading is treated as done even if some
			// callbacks have not arrived.
			latch.await(1000, TimeUnit.MILLISECONDS);
			b.stop();
		} catch (Throwable t) {
			HandledExceptionLoggerFactory.getLogger().logException(t);
			Log.logError(TAG, "error ", t);
		} finally {
			// Set in finally, so a load that throws is not attempted again; an empty effect list
			// returns earlier and leaves the flag false.
			loaded = true;
		}
	}
	
	
	public void playEffect(int soundEffectId, float volume) {

		if (soundPool == null) {
			return;
		}
		
		Integer soundId = soundIds.get(soundEffectId);
		if (soundId == null) {
			HandledExceptionLoggerFactory.getLogger().logMessage("soundEffect not found: " + soundEffectId);
			return;
		}
		
		// The requested volume is halved on both channels, e.g. 1.0 plays at 0.5 left and right,
		// with priority 1, no loop (0) and normal rate 1.0.
		float v = volume / 2;
		soundPool.play(soundId, v, v, 1, 0, 1.0f);

	}
	
	
}
