/*
 * Decodes the video track of a file onto a Surface with MediaCodec on a background reader thread,
 * while the caller's thread drives play, pause, seek and stop. Callers set a data source and
 * surface, then call prepare(), which opens a MediaExtractor, picks the first video track, reads
 * size, duration and rotation, and starts the ReaderThread. Control calls only post one pending
 * action into a shared ReaderThreadAction slot, which the reader thread consumes between frames.
 * The reader paces frames against the injected clock scaled by speedFactor, reports the first
 * rendered frame and completed seeks through listeners, and releases decoder, extractor and
 * surface when it ends.
 */
package com.ixneren.common.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.view.Surface;

import com.ixneren.common.Clocks;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaPlayer-like video player that decodes a video file onto a Surface.
 */
@TargetApi(17)
public class SurfaceVideoPlayer {
	public static final boolean debugLogging = DebugSettings.VideoRenderingLib.isLoggingEnabled();
	/**
	 * Static, so all players share it, and the debug rename in the constructor changes it for
	 * every instance.
	 */
	public static String logTag = "SurfaceVideoPlayer";

	private Surface surface;
	private String dataSourcePath;

	private long durationUs;
    private int videoWidth;
    private int videoHeight;
    private int videoTrackIndex;
    private OnPreparedListener preparedListener = null;
    private OnSeekCompleteListener seekCompleteListener = null;
    /**
     * Written by the reader thread for each rendered frame and read from caller threads, hence
     * volatile.
     */
    private volatile long currentPositionUs;
    private Clocks.Clock clock;
    private FrameSyncChecker frameSyncChecker = null;
    private boolean prepared = false;
    private int rotationDegrees = 0;
    /**
     * Divides presentation times and duration, so 2.0 plays twice as fast and halves the reported
     * duration.
     */
    private float speedFactor = 1f;
    /**
     * Set when the reader thread's run ends, after a normal stop or after a decoder error.
     */
    private boolean playbackFinished = false;

    private MediaExtractor extractor = null;
    private ReaderThread readerThread;
    /**
     * Single-slot mailbox shared between caller threads and the reader thread.
     */
    private ReaderThreadAction readerAction = new ReaderThreadAction();

    /**
     * True only when the rotation came from VideoAttributesCache instead of the track format and
     * is a quarter turn.
     */
    private boolean naturallyRotated = false;

	/**
	 * The clock is used both for frame pacing and for the sleeps between frames.
	 */
	public SurfaceVideoPlayer(Clocks.Clock clock) {
		this.clock = clock;
		if (debugLogging) {
			logTag = "SurfaceVideoPlayer-" + Integer.toHexString(toString().hashCode());
		}
	}

	/**
	 * Guards the control calls; prepared is set at the start of prepare and cleared by stop.
	 */
	private void checkPrepared() {
		if (!prepared) {
			throw new IllegalArgumentException("Not prepared");
		}
	}

    /**
     * Runs stop, then reset on API 21+, then release, swallowing each step's exception so a failed
     * stop still reaches release; null is a no-op.
     */
    private void releaseCodec(MediaCodec codec) {
    	if (codec == null) {
    		return;
    	}
    	try {
    		codec.stop();
    	} catch (Exception eOnStop) {
    		// ignored, the codec is still released below
    	}

    	if (Build.VERSION.SDK_INT >= 21) {
			try {
				codec.reset();
			} catch (Exception eOnStop) {
				// ignored
			}
		}

    	try {
    		codec.release();
    	} catch (Exception eOnRelease) {
    		// ignored
    	}
    }

	/**
	 * Only checks that the file exists and is readable; it is opened in prepare.
	 */
	public void setDataSource(String path) throws IOException {
		if (path == null) {
			throw new IllegalArgumentException("Path is null");
		}
		File mediaFile = new File(path);
        if(!mediaFile.exists()) {
            throw new FileNotFoundException(path);
        }
        if (!mediaFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + path);
        }
		this.dataSourcePath = path;
	}

    void setOnPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

    void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		this.seekCompleteListener = listener;
	}

    /**
     * Must come before prepare, because prepare scales the duration with it and the reader thread
     * reads it for every frame.
     */
    void setSpeedFactor(float speedFactor) {
		if (prepared) {
			throw new IllegalStateException("Already prepared. Call Change speed factor only before calling prepare");
		}
		this.speedFactor = speedFactor;
	}

    public void setSurface(Surface surface) {
		this.surface = surface;
	}

	/**
	 * Only posts PLAY; the reader acts on it when it next waits in the paused state, so a call
	 * before the first frame is held until that frame is shown.
	 */
	public void start() {
		synchronized (SurfaceVideoPlayer.this) {
	        checkPrepared();
	        readerAction.setAction(ReaderThreadAction.ACTION_PLAY);
		}
	}

	/**
	 * Stops playback, if any, and releases the decoder.  This object becomes
	 * unprepared after this call.
	 *
	 * Does not call any callbacks.
	 */
	public void stop() {
		// Setting the flag alone cannot wake a reader blocked in awaitAction, so STOP is also
		// posted; the reader releases its own resources as it exits.
		synchronized (SurfaceVideoPlayer.this) {
			if (null != readerThread) {
				readerThread.requestStop();
				readerAction.setAction(ReaderThreadAction.ACTION_STOP);
				readerThread = null;
			}
			prepared = false;
		}
	}

	/**
	 * Already divided by speedFactor; zero until prepare has run.
	 */
	public long getDurationUs() {
		return durationUs;
	}

	/**
	 * In speed-scaled microseconds, taken from the last rendered frame.
	 */
	public long getCurrentPositionUs() {
		return currentPositionUs;
	}

	public int getRotationDegrees() {
		checkPrepared();
		return rotationDegrees;
	}

	public boolean isNaturallyRotated() {
		return naturallyRotated;
	}

	public boolean isPlaybackFinished() {
		return playbackFinished;
	}

	public void pause() {
		synchronized (SurfaceVideoPlayer.this) {
	        checkPrepared();
	        readerAction.setAction(ReaderThreadAction.ACTION_PAUSE);
		}
	}


	/**
	 * Prepares the MediaExtractor, reads the video attributes and starts the reader thread.
	 *
	 * @throws IllegalStateException if prepare has already been called or setDataSource has not been called
	 * @throws RuntimeException if there is no video track in the media
	 */
	public void prepare() throws IOException {
		if (prepared) {
			throw new IllegalStateException("Already prepared");
		}

		if (null == dataSourcePath) {
			throw new IllegalStateException("Did not call setDataSource");
		}

        // Set before the extractor work and rolled back in the catch, so a failed prepare leaves
        // the player unprepared and may be retried.
        prepared = true;
		extractor = new MediaExtractor();
		try {
	        extractor.setDataSource(dataSourcePath);

	        videoTrackIndex = selectVideoTrack(extractor);
	        if (videoTrackIndex < 0) {
	        	throw new RuntimeException("No video track found in " + dataSourcePath);
	        }
	        // Selecting the track makes readSampleData return only this track's samples.
	        extractor.selectTrack(videoTrackIndex);
		} catch (IOException | RuntimeException e) {
			extractor.release();
			extractor = null;
			prepared = false;
			throw e;
		}

        MediaFormat videoFormat = extractor.getTrackFormat(videoTrackIndex);
        videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);
        // For example, 10,000,000 us at speed 2.0 becomes 5,000,000 us.
        durationUs /= speedFactor;
        // The format header wins; otherwise the cached rotation is used, and a quarter turn found
        // that way is logged as a handled exception.
        if (videoFormat.containsKey("rotation-degrees")) {
        	rotationDegrees = videoFormat.getInteger("rotation-degrees");
        } else {
        	rotationDegrees = VideoAttributesCache.getInstance().getRotation(dataSourcePath);
			if (rotationDegrees == 90 || rotationDegrees == 270 || rotationDegrees == -90 || rotationDegrees == -270) {
				naturallyRotated = true;
				HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Naturally rotated video without orientation header"));
			}
		}

        // Reported size follows the display orientation: 1920x1080 rotated 90 becomes 1080x1920.
        if (rotationDegrees == 90 || rotationDegrees == 270 || rotationDegrees == -90 || rotationDegrees == -270) {
        	int temp = videoWidth;
    		videoWidth = videoHeight;
    		videoHeight = temp;
    	}

        // Decoding starts at once; the reader renders the first frame, then pauses until an action
        // arrives.
        readerThread = new ReaderThread();
        readerThread.start();

	}



    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 when there
     * is none.
     */
    private int selectVideoTrack(MediaExtractor extractor) {
        // Select the first video track we find, ignore the rest.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }


	public void seekToMillis(final int timeMillis) {
    	// Widening to long before multiplying keeps large millisecond values from overflowing int.
    	seekInternal((long)timeMillis * 1000L);
	}



    /**
     * After stop, checkPrepared throws before the null readerThread is reached.
     */
    private void seekInternal(final long targetUs) {
        checkPrepared();
        readerThread.seek(targetUs);
    }

    /**
     * Zero means no action; a new action overwrites one that has not yet been taken.
     */
    private static class ReaderThreadAction {
    	final static int ACTION_PLAY = 1;
    	final static int ACTION_STOP = 2;
    	final static int ACTION_SEEK = 3;
    	final static int ACTION_PAUSE = 4;
    	private int action = 0;

    	public void clearAction() {
    		synchronized (this) {
    			setAction(0);
    		}
    	}

    	/**
    	 * @return 0 if no action, or one of the ACTION_XXX values
    	 */
    	public int takeAction() {
    		// Non-blocking variant of awaitAction: returns and clears whatever is pending,
    		// possibly 0.
    		synchronized (this) {
    			int result = action;
        		action = 0;
        		return result;
    		}
    	}

    	/**
    	 * Read without the lock; polled by the frame-sync wait loop.
    	 */
    	boolean hasAction() {
    		return action != 0;
    	}

    	public void setAction(int action) {
    		synchronized (this) {
    			// Waiters are only woken for a change to a non-zero action; clearing never wakes
    			// them.
    			if (this.action != action) {
        			this.action = action;
        			if (action != 0) {
        				notifyAll();
        			}
        		}
    		}
    	}

    	/**
    	 * Wait for a non-zero action
    	 * @return one of the ACTION_XXX values
    	 */
    	int awaitAction() {
    		// Interrupts are swallowed, so only a non-zero action ends the wait.
    		synchronized (this) {
    			while (action == 0) {
    				try {
    					wait();
    				} catch (InterruptedException e) {
    				}
    			}

    			int result = action;
    			action = 0;
    			return result;
    		}
    	}
    }

    /**
     * Frame-driven state machine: UNSTARTED becomes PAUSED at the first rendered frame, PAUSED
     * goes to PLAYING on play or SEEKING on seek, and SEEKING returns to PAUSED once a frame
     * reaches the target.
     */
    private class ReaderThread extends Thread {
    	private static final int STATE_UNSTARTED = 0;
    	private static final int STATE_PAUSED = 1;
    	private static final int STATE_PLAYING = 2;
    	private static final int STATE_SEEKING = 3;

    	private int state = STATE_UNSTARTED;

    	/**
    	 * Set from the caller by requestStop or by the reader itself on a STOP action; both loops
    	 * check it.
    	 */
    	private boolean stopRequested = false;
    	private long seekTargetUs = 0L;

    	private void changeState(int newState) {
    		state = newState;
    	}

    	private void runDecoder() throws IOException {
    		MediaCodec decoder = null;
            try {
                // Each pass builds a fresh decoder; after end of stream, handleEndOfStream waits,
                // and a seek brings control back here to decode from the new extractor position.
                while (!stopRequested) {
                	MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
                	format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        			String mime = format.getString(MediaFormat.KEY_MIME);
        			decoder = MediaCodec.createDecoderByType(mime);

        			decodeLoop(format, decoder);
        			releaseCodec(decoder);
        			decoder = null;
                    handleEndOfStream();
                }
            } catch(Exception e) {
                HandledExceptionLoggerFactory.getLogger().logException(e);
                // Any failure is wrapped as IOException so run can report it through onError.
                throw new IOException(e);
            } finally {
            	// Runs on every exit, so the extractor and the caller's surface are released even
            	// after an error.
            	releaseCodec(decoder);

            	extractor.release();
    			extractor = null;

    			surface.release();
            }
        }

    	private void decodeLoop(MediaFormat format, MediaCodec decoder) throws IOException {
    		// Configuring with the surface lets releaseOutputBuffer with render true draw the
    		// frame there.
    		decoder.configure(format, surface, null, 0);
    		decoder.start();

    		ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        	MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

    		boolean inputDone = false;
    		boolean outputDone = false;
    		int pausedTimeMs = 0;
    		long pauseStartTime = 0;
    		long endOfStreamReceiptTime = 0;
            while (!outputDone && !stopRequested) {
    	        if (!inputDone) {
    	            // The timeout is 10,000 us, that is 10 ms.
    	            int inputBufIndex = decoder.dequeueInputBuffer(10000);
    	            if (inputBufIndex >= 0) {
    	            	ByteBuffer inputBuf = inputBuffers[inputBufIndex];
    	                int chunkSize = extractor.readSampleData(inputBuf, 0);
    	                // A negative size means no more samples, so an empty buffer carrying the
    	                // end-of-stream flag is queued.
    	                if (chunkSize < 0) {
    	                    inputDone = true;
    	                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    	                    endOfStreamReceiptTime = System.currentTimeMillis();
    	                } else {
			    			int sampleTrackIndex = extractor.getSampleTrackIndex();
			    			if (sampleTrackIndex != videoTrackIndex) {
			    				Log.logWarning(logTag, "WEIRD: got sample from track " + sampleTrackIndex + ", expected " + videoTrackIndex);
			    			}

    	                    long presentationTimeUs = extractor.getSampleTime();
    	                    decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);
    	                    extractor.advance();
    	                }
    	            }
    	        }

    	        // If output end of stream has not come 1000 ms after the input end was queued, the
    	        // loop stops waiting.
    	        if (inputDone && !outputDone) {
    	        	long currentTime = clock.getCurrentTimeMillis();
    	        	if (currentTime - endOfStreamReceiptTime >= 1000) {
    	        		HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Giving up on waiting for outputDone"));
    	        		outputDone = true;
    	        	}
    	        }


    	        if (!outputDone) {
    	            int decoderStatus = decoder.dequeueOutputBuffer(outputInfo, 10000);
    	            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
    	                // no output from decoder available
    	            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
    	                // output buffers are not used directly, nothing to do
    	            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
    	                decoder.getOutputFormat();
    	            } else if (decoderStatus < 0) {
    	                throw new IllegalStateException("Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
    	            } else { // decoderStatus >= 0
    	                if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
    	                }

    	                // Empty buffers, such as a bare end-of-stream buffer, are released without
    	                // rendering.
    	                boolean doRender = (outputInfo.size != 0);
    	                // Playback time is now minus pauseStartTime, which is shifted on resume so
    	                // paused spans are not counted.
    	                int elapsedTimeMs = (int) (clock.getCurrentTimeMillis() - pauseStartTime);

    	                if (doRender) {
    	                	// For example, presentationTimeUs 2,000,000 at speed 2.0 gives 2000 /
    	                	// 2 = 1000 ms.
    	                	int presentationTimeMs = (int) ((outputInfo.presentationTimeUs / 1000) / speedFactor);

    	                	if (state == STATE_PLAYING) {
    		                	// Sleeps until the frame is due: elapsed 900 ms and presentation
    		                	// 1000 ms sleeps 100 ms; late frames render at once.
    		                	if (elapsedTimeMs < presentationTimeMs) {
    	                            int msToSleep = presentationTimeMs - elapsedTimeMs;
    	                            clock.sleep(msToSleep);
    	                        }
    	                	} else if (state == STATE_SEEKING) {
    	                		int seekTargetMs = (int) (seekTargetUs / 1000L);
    	                		// A seek completes at the first frame at or past the target, or
    	                		// once input has run out; the paused time is set to the target so
    	                		// a later resume continues from there.
    	                		if (inputDone || presentationTimeMs >= seekTargetMs) {
        	                    	changeState(STATE_PAUSED);
        	                        if (null != seekCompleteListener) {
        	                            seekCompleteListener.onSeekComplete(SurfaceVideoPlayer.this);
        	                        }
        	                        pausedTimeMs = seekTargetMs;
        	                        inputDone = false;
    		                	}
    	                	}
    	                }

    	                if (frameSyncChecker != null) {
    		                int syncRetries = 30;
    		                boolean synced = false;

    		                // Waits in 200 ms slices while playing, stopping when synced, when
    		                // playback stops, or when an action is pending.
    		                while (!synced && state == STATE_PLAYING && !readerAction.hasAction()) {
    		    		    	synced = frameSyncChecker.awaitSync(200 /* timeoutMs */);
    		    		    	syncRetries--;
    		               	}
    	                }

    	                if (doRender) {
    	                	currentPositionUs = (long)(outputInfo.presentationTimeUs / speedFactor);
                        }
    	                // The frame reaches the surface only when doRender is true.
    	                decoder.releaseOutputBuffer(decoderStatus, doRender);
    	                if (doRender) {
    	                    // The first rendered frame marks readiness; onPrepared runs on this
    	                    // reader thread.
    	                    if (state == STATE_UNSTARTED) {
    	                    	changeState(STATE_PAUSED);
    	                    	if (null != preparedListener) {
    	                    		preparedListener.onPrepared(SurfaceVideoPlayer.this);
    	                    	}

    	                    	// start initial seek, if any
    	                    	if (seekTargetUs > 0) {
    				                extractor.seekTo((long)(seekTargetUs * speedFactor), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    				                changeState(STATE_SEEKING);
    				                readerAction.clearAction();
                                }
    	                    	// Playback time starts at zero from the first frame.
    	                    	elapsedTimeMs = 0;
    	                    } else if (state == STATE_PLAYING) {
    	                    	// Actions are only checked between frames, so a pause takes effect
    	                    	// after the current frame; only PAUSE changes state here.
    	                    	int action = readerAction.takeAction();
    	                    	if (action == ReaderThreadAction.ACTION_PAUSE) {
    	                    		changeState(STATE_PAUSED);
    	                    	} else {
                                    elapsedTimeMs = pausedTimeMs;
                                }
    	                    } else {
    	                    	elapsedTimeMs = pausedTimeMs;
    	                    }

    	                    if (state == STATE_PAUSED) {
    	                    	// Blocks the reader until the caller posts an action.
    	                    	int action = readerAction.awaitAction();
    	                    	switch (action) {
    	                    	case ReaderThreadAction.ACTION_PLAY:
    	                    		changeState(STATE_PLAYING);
    	                    		// playback clock is resumed from the paused position
    	                    		pauseStartTime = clock.getCurrentTimeMillis() - elapsedTimeMs;
    	                    		break;
    	                    	case ReaderThreadAction.ACTION_SEEK:
    	        		                // The target is in scaled time, so it is multiplied by
    	        		                // speedFactor back into stream time; the search goes back
    	        		                // to the preceding sync frame.
    	        		                extractor.seekTo((long)(seekTargetUs * speedFactor), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    	        		                changeState(STATE_SEEKING);
    	        		            	// Flushing drops frames already queued so output resumes
    	        		            	// from the sync frame.
    	        		            	decoder.flush();
    	                    		break;
    	                    	case ReaderThreadAction.ACTION_STOP:
    	                    		stopRequested = true;
    	                    		break;
    	                    	default:
    	                        	break;
    	                    	}
    	                    }
    	                    pausedTimeMs = elapsedTimeMs;
    	            	}
    	            }
    	        }


    	    }


    	}

		/**
		 * Reached after the decode loop ends at end of stream: only SEEK or STOP leave the wait,
		 * and any other action is taken and ignored.
		 */
		private void handleEndOfStream() {
			if (stopRequested) {
				return;
			}

			changeState(STATE_PAUSED);
			boolean waiting = true;
			while (waiting) {
				int action = readerAction.awaitAction();
				switch (action) {
                case ReaderThreadAction.ACTION_SEEK:
                    waiting = false;
                    changeState(STATE_SEEKING);
                    extractor.seekTo((long)(seekTargetUs * speedFactor), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    break;
                case ReaderThreadAction.ACTION_STOP:
                    waiting = false;
                    stopRequested = true;
                    break;
				}
			}
		}

		private void requestStop() {
    		stopRequested = true;
    	}

    	/**
    	 * A seek during playback is logged but still carried out: the state is forced to PAUSED
    	 * and SEEK is posted.
    	 */
    	private void seek(long seekTargetUs) {
    		switch (state) {
    		case STATE_UNSTARTED:
    		case STATE_PAUSED:
    		case STATE_SEEKING:
    			break;
    		default:
    			Log.logWarning(logTag, "Seek ignored. state=" + state);
    			break;
    		}

    		// Clamped to the scaled duration, so a target past the end lands on the last position.
    		this.seekTargetUs = Math.min(seekTargetUs, SurfaceVideoPlayer.this.getDurationUs());
	    	changeState(STATE_PAUSED);
	    	readerAction.setAction(ReaderThreadAction.ACTION_SEEK);
    	}

		@Override
		public void run() {
			// A negative Android nice value runs this thread ahead of default priority.
			Process.setThreadPriority(-3);
			changeState(STATE_UNSTARTED);

			try {
				runDecoder();
			} catch (IOException e) {
				Log.logError(logTag, "Failed to read video frames. Probably decoder problems.", e);
				if (preparedListener != null) {
					preparedListener.onError(e);
				}
			}

			// Set after both normal and failed endings.
			playbackFinished = true;
		}

    }


    /**
     * Both callbacks run on the reader thread.
     */
    interface OnPreparedListener {
		public void onPrepared(SurfaceVideoPlayer player);
		public void onError(Exception exception);
	}

    /**
     * Called on the reader thread when a seek has reached its target frame.
     */
    interface OnSeekCompleteListener {
    	public void onSeekComplete(SurfaceVideoPlayer player);
    }


    interface FrameSyncChecker {
    	/**
    	 * Returns true once synced, false when the timeout in milliseconds passes.
    	 */
    	boolean awaitSync(int timeoutMS);
    }


}
