/*
 * Maps a movie frame number to the tile index of a TilesBitmapProvider, so one tiled bitmap can
 * animate while the object is on screen. The mapping is a swappable TileReader: by default it
 * spreads the tiles evenly over the object's duration, and each setter swaps in a looping,
 * play-once, round-trip, per-tile-duration or index-list reader. Every reader measures time from
 * getStartFrame(). create sets the end frame to startFrame + frames and marks the object prepared.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.Log;

public class GlScriptAnimatedBitmapObject extends GlScriptBitmapObject {

    interface TileReader {
        int getTile(int frameNumber);
    }

    private class LoopTileReader implements TileReader {

        private int period;

        private LoopTileReader(int period) {
            this.period = period;
        }

        @Override
        public int getTile(int frameNumber) {
            // Example: period 30, 10 tiles, frame start+45 gives t 15, f 0.5, tile 5. A zero
            // period makes the integer % throw ArithmeticException.
            int t = (frameNumber - getStartFrame()) % period;
            float f =  (float) t / period;
            int numberOfTiles = ((TilesBitmapProvider) getProvider()).getNumberOfTiles();
            int tile = (int) (numberOfTiles * f);

            return tile;
        }
    }

    private class RoundTripLoopTileReader implements TileReader {

        private int period;

        private RoundTripLoopTileReader(int period) {
            this.period = period;
        }

        @Override
        public int getTile(int frameNumber) {
            int t = (frameNumber - getStartFrame()) % period;

            float f =  (float) t / period;

            int numberOfTiles = ((TilesBitmapProvider) getProvider()).getNumberOfTiles();
            // Runs over 2n-2 steps forward then back. Example: 5 tiles, period 40, t 30 gives f
            // 0.75 and a step of 6; since 6 ≥ 4, the result is 4-(6-4) = 2, so the tiles go
            // 0..4..1 and repeat.
            int tile = (int) ((numberOfTiles * 2 -2) * f);
            if (tile >= numberOfTiles - 1) {
                tile = numberOfTiles - 1 - (tile - (numberOfTiles - 1));
            }
            return tile;
        }
    }

    private class RoundTripOnceTileReader implements TileReader {

        private int period;

        private RoundTripOnceTileReader(int period) {
            this.period = period;
        }

        @Override
        public int getTile(int frameNumber) {
            int t = (frameNumber - getStartFrame());
            // After one forward-and-back pass the reader rests on tile 0 rather than repeating.
            if (t >= period) return 0;

            t = t % period;

            float f =  (float) t / period;

            int numberOfTiles = ((TilesBitmapProvider) getProvider()).getNumberOfTiles();
            int tile = (int) ((numberOfTiles * 2 -2) * f);
            if (tile >= numberOfTiles - 1) {
                tile = numberOfTiles - 1 - (tile - (numberOfTiles - 1));
            }
            return tile;
        }
    }

    private class PlayOnceTileReader implements TileReader {

        private int duration;

        private PlayOnceTileReader(int duration) {
            this.duration = duration;
        }

        @Override
        public int getTile(int frameNumber) {
            int numberOfTiles = ((TilesBitmapProvider) getProvider()).getNumberOfTiles();

            int t = (frameNumber - getStartFrame());
            // Once the duration has passed, the last tile is held.
            if (t >= duration) {
                return numberOfTiles - 1;
            }

            t = t % duration;

            float f =  (float) t / duration;


            int tile = (int) (numberOfTiles * f);

            return tile;
        }
    }

    private class VaryingDurationLoopTileReader implements TileReader {

        private int period;
        private int[] frameDurations;

        private VaryingDurationLoopTileReader(int period, int[] frameDurations) {
            this.period = period;
            this.frameDurations = frameDurations;
        }

        @Override
        public int getTile(int frameNumber) {
            int numberOfTiles = ((TilesBitmapProvider) getProvider()).getNumberOfTiles();

            Log.mustBeTrueWithMessage(numberOfTiles == frameDurations.length,
                    "Timing mismatch for object: " +getProvider().getKey()+
                     ". Number of tiles = " + numberOfTiles +
                     ", but number of frameDurations is: " + frameDurations.length);

            // Example: durations {2,3,5}, period 10, t 4; the running total passes 2 and then
            // reaches 5 > 4, so tile 1 is returned. If t is not below the sum of the durations,
            // the last tile is returned.
            int t = (frameNumber - getStartFrame()) % period;

            int total = 0;
            for (int i = 0; i < frameDurations.length; i++) {
                total += frameDurations[i];
                if (t < total) return i;
            }
            return numberOfTiles - 1;
        }
    }

    private class RandomAccessLoopTileReader implements TileReader {

        private int[] frameIndices;
        private int period;

        public RandomAccessLoopTileReader(int[] frameIndices, int period) {
            this.frameIndices = frameIndices;
            this.period = period;
        }

        @Override
        public int getTile(int frameNumber) {
            int t = (frameNumber - getStartFrame()) % period;
            float f =  (float) t / period;

            // Example: indices {3,1,4}, period 9, t 7 gives f 0.78 and i 2, so tile 4; i is capped
            // at the last index.
            int i = (int) (f * frameIndices.length);
            return frameIndices[i>frameIndices.length-1 ? frameIndices.length-1 : i];
        }
    }

    private class RandomAccessTileReader implements TileReader {

        private int[] frameIndices;
        private int frameDuration;

        public RandomAccessTileReader(int[] frameIndices, int duration) {
            this.frameIndices = frameIndices;
            // Each listed index is shown for duration / length frames, at least 1. Example:
            // duration 10 with 3 indices gives 3 frames each; an empty array makes the division
            // throw.
            this.frameDuration = Math.max(1, duration / frameIndices.length);
        }

        @Override
        public int getTile(int frameNumber) {
            // There is no wrap here: t 7 gives i 2, and t 20 gives i 6, which is capped to the
            // last listed index.
            int i = (frameNumber - getStartFrame()) / frameDuration;

            return frameIndices[i>frameIndices.length-1 ? frameIndices.length-1 : i];
        }
    }

    private final TileReader defaultTileReader = new TileReader() {

        @Override
        public int getTile(int frameNumber) {
            // Example: duration 20, 4 tiles; t 10 gives factor 0.5 and tile 2, and t 20 would give
            // 4, which the min caps at 3.
            float frameFactor = (float)(frameNumber - getStartFrame()) / getDuration();
            int numberOfTiles = ((TilesBitmapProvider) getProvider()).getNumberOfTiles();
            return Math.min((int)(numberOfTiles * frameFactor), numberOfTiles - 1);
        }
    };

    private TileReader tileReader = defaultTileReader;

    private GlScriptAnimatedBitmapObject(TilesBitmapProvider provider, int startFrame, int endFrame) {
        super(provider, startFrame, endFrame);
    }

    public static GlScriptAnimatedBitmapObject create(TilesBitmapProvider provider,
                                                                    int startFrame,
                                                                    int frames) {
        GlScriptAnimatedBitmapObject obj = new GlScriptAnimatedBitmapObject(provider,
                startFrame,
                startFrame + frames);

        obj.markPrepared();
        return obj;
    }

    /**
     * @return The currently active tile number, for the given frame
     */
    int getTileIndex(int frameNumber) {
        return tileReader.getTile(frameNumber);
    }

    public void setLoopPlayback(int period) {
        tileReader = new LoopTileReader(period);
    }

    public void setPlayOnce(int duration) {
        tileReader = new PlayOnceTileReader(duration);
    }

    public void setRandomAccessLoop(int[] included, int period) {
        tileReader = new RandomAccessLoopTileReader(included, period);
    }

    public void setRandomAccess(int[] included, int duration) {
        tileReader = new RandomAccessTileReader(included, duration);
    }

    public void setRoundTripLoop(int duration) {
        tileReader = new RoundTripLoopTileReader(duration);
    }

    public void setRoundTripOnce(int duration) {
        tileReader = new RoundTripOnceTileReader(duration);
    }

    public void setVaryingDurationLoop(int period, int[] frameDurations) {
        tileReader = new VaryingDurationLoopTileReader(period, frameDurations);
    }

}
