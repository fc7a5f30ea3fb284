/*
 * Inserts an underwater background at the front, adds groups of rising bubbles at random times,
 * then sends fish from a tile sheet across the frame through CrossingAnimation.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.ResourceBitmapProvider;
import com.ixneren.common.android.video.ResourceTilesBitmapProvider;
import com.ixneren.slideshow.lib.R;

class UnderWaterDecorator extends MovieDecorator {

  @Override
  public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
    int movieDuration = script.getDuration();
    float scale = context.getScale();

    GlScriptObject background = script.insertResourceBitmap(0, R.drawable.underwater_background, 0, movieDuration);
    background.setPosition(0f, 0f);
    background.setScaleX(Math.max(1f, 1f/context.getScale()));

    ResourceBitmapProvider bubbleProvider = new ResourceBitmapProvider(R.drawable.underwater_bubble);
    int currentOffset = 0;
    int totalBubbleDuration = 4000;
    // Each 3000 ms window gets a random start inside it. A group is added only if its nominal 4000
    // ms run ends by the movie end, so the last windows may add nothing.
    while (currentOffset < movieDuration) {
      int startOffset = (int) context.randomInRange(currentOffset, currentOffset + 3000);
      if (startOffset + totalBubbleDuration <= movieDuration) {
        // The bubble count is the truncated random value, at least 2.
        int count = (int) context.randomInRange(2f, 6f);

        float startX = context.randomInRange(-0.8f, 0.8f);

        for (int i = 0; i < count; ++i) {
          float dx = context.randomInRange(-0.05f, 0.05f);
          float dy = context.randomInRange(0f, 0.8f);
          int durationJitter = (int) context.randomInRange(-100f, 100f);
          float scaleStart = context.randomInRange(0.05f, 0.1f);

          // Each bubble lasts 4000 ms with up to 100 ms of jitter either way.
          GlScriptBitmapObject bubbleObject = script.addBitmap(bubbleProvider, startOffset, totalBubbleDuration + durationJitter);
          // Bubbles start below -1.2 by up to 0.8 and all rise to 1.2, with y divided by scale,
          // drifting 0.05 right; since a group shares one start, lower bubbles rise faster.
          bubbleObject.setPositionRange(
              startX + dx,
              (-1.2f - dy) / scale,
              startX + dx + 0.05f,
              ( 1.2f) / scale);
          bubbleObject.setScaleXRange(scaleStart, scaleStart*1.05f);
          bubbleObject.markPrepared();
        }
      }

      currentOffset += 3000;
    }

    ResourceTilesBitmapProvider fishProvider = new ResourceTilesBitmapProvider(R.drawable.fish_tiles, "fish", 256, 180, 4);
    new CrossingAnimation(script, "fish", context).crossTiles(movieDuration, fishProvider);
  }
}
