/*
 * Robolectric test that a single tap on ToolSeekBar jumps straight to the tapped value. The
 * listener must see start tracking, one progress change and stop tracking, in that order.
 */
package com.ixneren.photosuite.editor.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolSeekBarTest {

  @Test
  public void aTapOnAShortSliderSetsTheTappedValueBetweenStartAndStopTracking() {
    final List<String> events = new ArrayList<>();
    ToolSeekBar bar = new ToolSeekBar(RuntimeEnvironment.getApplication(), null);
    // Layout sets the view's bounds, and the track edges read below are in view pixels.
    bar.layout(0, 0, 400, 48);
    // With max 10, a tap at 70 % of the track maps to progress 7, that is 0.7 x 10.
    bar.setMax(10);
    bar.setOnSeekBarChangeListener(new ToolSeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(ToolSeekBar toolSeekBar) {
        events.add("start");
      }

      @Override
      public void onProgressChanged(ToolSeekBar toolSeekBar, int progress, boolean fromUser) {
        events.add("progress " + progress);
      }

      @Override
      public void onStopTrackingTouch(ToolSeekBar toolSeekBar) {
        events.add("stop");
      }
    });

    // a tap at 70 % of the track, away from the thumb at 0
    int start = ReflectionHelpers.getField(bar, "trackStart");
    int end = ReflectionHelpers.getField(bar, "trackEnd");
    // The x position is taken from the track's own ends, not the view's width, so padding does not
    // shift the value.
    float x = start + (end - start) * 0.7f;
    long now = SystemClock.uptimeMillis();
    // Down and up 50 ms apart at the same point, y 24, the middle of the 48-pixel height, make a
    // tap rather than a drag.
    bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 24, 0));
    bar.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 24, 0));

    // The whole event list is compared, so an extra or repeated progress event also fails.
    assertEquals(List.of("start", "progress 7", "stop"), events);
    assertEquals(7, bar.getProgress());
  }
}
