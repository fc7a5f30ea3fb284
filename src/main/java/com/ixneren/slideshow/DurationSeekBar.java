/*
 * Custom horizontal seek bar for picking a duration in milliseconds between a minimum and a
 * maximum. Touch events turn the finger's x position into a duration, round it up to the chosen
 * step and report changes through OnSeekBarChangeListener. onDraw renders the bar in the order
 * grey track, optional paywall segment, filled part up to the thumb, music marker, thumb with a
 * press halo, and a time bubble above the thumb. onSizeChanged must run before drawing or touch
 * handling is meaningful, since it sets the bar's pixel bounds and builds the bubble bitmap. A
 * music duration also works as a snap zone: near its marker the value locks onto the music length.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.lib.R;

public class DurationSeekBar extends View {
    public static enum RoundingType {
        SECOND,
        HALF_SECOND,
        TENTH_SECOND
    }

    private static final int ANIMATION_DURATION_MS = 200;


    /**
     * fromUser is true when a drag changed the value and false when setDurationMs set it.
     */
    interface OnSeekBarChangeListener {
        void onStartTracking(DurationSeekBar durationSeekBar);
        void onStopTracking(DurationSeekBar durationSeekBar);
        void onDurationChanged(int durationMs, boolean fromUser);
    }


    private int activeColor;

    private int barCenterY;
    private int barLeft;
    private int barRight;

    private float haloRadius;
    private float thumbRadius;
    private int barHeight;

    private int minDurationMs = 0;
    private int maxDurationMs = 120000;
    private int durationMs = 45000;
    private RoundingType roundingType = RoundingType.SECOND;

    /**
     * Zero means no music marker is drawn and the bar maps linearly; any other value is stored as
     * whole seconds.
     */
    private int musicDurationMs = 0;
    /**
     * Zero disables the paywall segment and icon.
     */
    private long paywallDurationMs = 0L;
    private int musicMarkerPadding;
    /**
     * Half-width in pixels of the snap zone around the music marker.
     */
    private int markerGap;

    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Time of the last press or release, used to animate the halo; zero means the bar has not been
     * touched yet.
     */
    private long lastTouchTimeMs = 0;

    /**
     * Null when the view is too short for the bubble to fit above the bar, and in that case no
     * time label is drawn.
     */
    private Bitmap timeBubble = null;
    private int timeBubbleY;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap musicMarkerBitmap = null;
    private Bitmap paywallIconBitmap = null;

    private boolean pressed = false;

    private OnSeekBarChangeListener listener = null;

    /**
     * Bubble shape: a circle of diameter width at the top, joined with a triangle whose tip
     * touches the bottom edge at height. The winding fill merges the two into one pin shape.
     */
    private void createBubble(int width, int height) {
        timeBubble = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        p.setColor(0xc0a0a0a0);

        Path path = new Path();
        int half = width/2;

        path.addCircle(half, half, half, Path.Direction.CCW);

        path.moveTo(half, height);
        path.lineTo(width - 0.3f*half, half + 0.7f*half);
        path.lineTo(0.3f*half, half + 0.7f*half);
        path.close();

        path.setFillType(Path.FillType.WINDING);

        Canvas canvas = new Canvas(timeBubble);
        canvas.drawPath(path, p);
    }

    private void init(Context context) {
        activeColor = Colors.getAccentColor(context);
        barHeight = (int) UnitsHelper.dpToPx(context, 2f);
        haloRadius = UnitsHelper.dpToPx(context, 18f);
        thumbRadius = UnitsHelper.dpToPx(context, 6f);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(UnitsHelper.dpToPx(context, 14f));
        musicMarkerPadding = (int) UnitsHelper.dpToPx(context, 6f);
        markerGap = (int) UnitsHelper.dpToPx(context, 24f);
    }
    public DurationSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Rounds up, never down, to the next multiple of the step, e.g. 45001 ms with SECOND gives
     * 46000 and with HALF_SECOND gives 45500.
     */
    private int roundMs(int ms) {
        if (roundingType == RoundingType.SECOND) {
            ms = 1000 * ((ms+999) / 1000);
        } else if (roundingType == RoundingType.HALF_SECOND) {
            ms = 500 * ((ms+499) / 500);
        } else if (roundingType == RoundingType.TENTH_SECOND) {
            ms = 100 * ((ms+99) / 100);
        }

        return ms;
    }

    /**
     * With no music, x maps linearly onto the range. With music, the track is split at the marker.
     * Positions within markerGap of it snap to the music duration, and the two sides are remapped
     * to the ranges below and above it. Example: bar 0..1000 px, range 0..120000, music 60000
     * gives musicX 500; with a 24 px gap, x 400 maps over 0..476 px to 50420 ms, which rounds up
     * to 51000. The listener hears only of real changes.
     */
    private void updateDurationFromX(float x) {
        x = Range2F.clampFloat(x, barLeft, barRight);
        int newMs;
        if (musicDurationMs <= 0) {
            newMs = Math.round(Range2F.remap(barLeft, barRight, x, minDurationMs,maxDurationMs));
        } else {
            float musicX = Range2F.remap(minDurationMs, maxDurationMs, musicDurationMs, barLeft, barRight);
            if (x <= musicX - markerGap) {
                newMs = Math.round(Range2F.remap(barLeft, musicX - markerGap, x, minDurationMs, musicDurationMs));
            } else if (x >= musicX + markerGap) {
                newMs = Math.round(Range2F.remap(musicX + markerGap, barRight, x, musicDurationMs, maxDurationMs));
            } else {
                newMs = musicDurationMs;
            }
        }
        newMs = roundMs(newMs);

        if (newMs != durationMs) {
            durationMs = newMs;
            if (listener != null) {
                listener.onDurationChanged(newMs, true);
            }
        }
    }

    /**
     * Formats as minutes:seconds with two-digit seconds, e.g. 65500 ms gives "1:05.5" with
     * HALF_SECOND, and 65300 ms gives "1:05.3" with TENTH_SECOND. SECOND shows no fraction.
     */
    private String getFormattedTime() {

        String timeStr = (durationMs / (60*1000)) + ":";
        int timeMs = durationMs % (60*1000);
        if (timeMs < 10*1000) {
            timeStr += "0";
        }
        timeStr += (timeMs / 1000);
        int fractionMs = timeMs % 1000;
        if (fractionMs >= 500 && roundingType == RoundingType.HALF_SECOND) {
            timeStr += ".5";
        } else if (roundingType == RoundingType.TENTH_SECOND) {
            timeStr += "." + fractionMs / 100;
        }

        return timeStr;
    }

    /**
     * Clamps the current value into the new range without rounding it and without notifying the
     * listener.
     */
    public void setRange(int minMs, int maxMs) {
        minDurationMs = minMs;
        maxDurationMs = maxMs;

        durationMs = Range2F.clampInt(durationMs, minMs, maxMs);
        invalidate();
    }

    public int getDurationMs() {
        return durationMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = System.currentTimeMillis();
        float pressValue = pressed ? 1f : 0f;
        int sinceTouchMs;
        if (lastTouchTimeMs == 0) {
            // No touch yet: treat the press animation as already finished
            sinceTouchMs = ANIMATION_DURATION_MS;
        } else {
            sinceTouchMs = (int) (now - lastTouchTimeMs);
        }
        // For 200 ms after a press or release, the halo grows or shrinks with elapsed time.
        // invalidate() schedules another frame until the animation ends.
        if (sinceTouchMs < ANIMATION_DURATION_MS) {
            float t = Range2F.remap(0f, ANIMATION_DURATION_MS, sinceTouchMs, 0f, 1f);
            if (pressed) {
                pressValue = t;
            } else {
                pressValue = 1f - t;
            }
            invalidate();
        }

        float barTopY = barCenterY - 0.5f*barHeight;

        barPaint.setColor(0xd0808080);
        barPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(barLeft, barTopY, barRight, barTopY + barHeight, barPaint);

        if (paywallDurationMs != 0) {
            // paywallX is an offset from barLeft, not an absolute x. From that offset to the right
            // end of the bar, the track is redrawn in the paywall colour.
            float paywallX = Range2F.clampFloat(
                    Range2F.remap(minDurationMs, maxDurationMs, paywallDurationMs, 0f, barRight - barLeft), 0f, barRight - barLeft);
            if (paywallX >= barLeft && paywallX + barLeft < barRight) {
                barPaint.setColor(0xff804040);
                canvas.drawRect(barLeft + paywallX, barTopY, barRight, barTopY + barHeight, barPaint);


                // The icon is decoded once at 20 dp wide and then reused, with its left edge at
                // the paywall position below the bar.
                if (paywallIconBitmap == null) {
                    int targetSize = (int) UnitsHelper.dpToPx(getContext(), 20f);
                    paywallIconBitmap = BitmapHelper.loadResourceScaledToWidth(getResources(), R.drawable.paywall_icon, targetSize);
                }

                canvas.drawBitmap(paywallIconBitmap, barLeft + paywallX, barTopY + barHeight*2, null);
            }
        }

        barPaint.setColor(activeColor);

        float activeX = Range2F.clampFloat(
                Range2F.remap(minDurationMs, maxDurationMs, durationMs, 0f, barRight - barLeft), 0f, barRight - barLeft);
        canvas.drawRect(barLeft, barTopY, barLeft + activeX, barTopY + barHeight, barPaint);

        float thumbX = activeX + barLeft;

        // The marker tick runs musicMarkerPadding above and below the bar, and the marker bitmap
        // sits centred on it, a further padding higher.
        if(musicDurationMs != 0) {
            if (musicMarkerBitmap == null) {
                musicMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_marker);
            }

            float musicDurationX = Range2F.remap(minDurationMs, maxDurationMs, musicDurationMs, barLeft, barRight);

            barPaint.setColor(0xFFFFFFFF);

            canvas.drawRect(musicDurationX - barHeight / 2, barTopY - musicMarkerPadding, musicDurationX + barHeight, barTopY + barHeight + musicMarkerPadding, barPaint);
            canvas.drawBitmap(musicMarkerBitmap, musicDurationX - musicMarkerBitmap.getWidth() / 2,
                    barTopY - (musicMarkerPadding * 2) - musicMarkerBitmap.getHeight(), null);
        }


        barPaint.setColor(activeColor);

        // The halo is drawn at half alpha, and the alpha is reset before the solid thumb so the
        // thumb stays opaque.
        if (pressValue > 0f) {
            barPaint.setAlpha(128);
            canvas.drawCircle(thumbX, barCenterY, haloRadius * pressValue, barPaint);
        }

        barPaint.setAlpha(255);
        canvas.drawCircle(thumbX, barCenterY, thumbRadius, barPaint);




        if (timeBubble != null) {
            canvas.drawBitmap(timeBubble, thumbX - timeBubble.getWidth() / 2,
                    timeBubbleY, null);

            String timeStr = getFormattedTime();

            float textCenterX = TextHelper.getTextX(thumbX, thumbX, TextHelper.HAlign.CENTER, textPaint, timeStr);
            // The text is centred in the top square of the bubble (width by width), which is its
            // circle, not the whole pin.
            float textCenterY = TextHelper.getTextY(timeBubbleY, timeBubbleY + timeBubble.getWidth(), TextHelper.VAlign.CENTER, textPaint);
            canvas.drawText(timeStr, textCenterX, textCenterY, textPaint);
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bar sits 24 dp from the left, right and bottom edges, and the bubble needs room
        // above it.
        int padding = (int) UnitsHelper.dpToPx(getContext(), 24f);

        barCenterY = h - padding;
        barLeft = padding;
        barRight = w - padding;

        int bubbleWidth = (int) UnitsHelper.dpToPx(getContext(), 48f);
        int bubbleHeight =  (int) UnitsHelper.dpToPx(getContext(), 56f);
        int timeBubblePadding =  (int) UnitsHelper.dpToPx(getContext(), 8f);
        timeBubbleY = barCenterY - timeBubblePadding - bubbleHeight;

        // The old bubble is dropped on every size change and rebuilt only when it fits, so it
        // never reflects stale dimensions.
        timeBubble = null;

        if (timeBubbleY >= 0) {
            createBubble(bubbleWidth, bubbleHeight);
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();

        // A press starts tracking and the halo animation, then applies the touched position at
        // once. Moves count only while pressed, and a release notifies only if a press was active.
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = true;
            lastTouchTimeMs = System.currentTimeMillis();
            if (listener != null) {
                listener.onStartTracking(this);
            }
            updateDurationFromX(x);
            invalidate();
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (pressed) {
                pressed = false;
                lastTouchTimeMs = System.currentTimeMillis();
                if (listener != null) {
                    listener.onStopTracking(this);
                }
                invalidate();
            }
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pressed) {
                updateDurationFromX(x);
                invalidate();
            }
            return true;
        }

        // Any other action, such as cancel, goes to the default View handling.
        return super.onTouchEvent(event);
    }

    public void setDurationMs(int ms) {
        ms = Range2F.clampInt(ms, minDurationMs, maxDurationMs);
        // Rounding up can pass the maximum, so the rounded value is clamped again. The listener is
        // always told, with fromUser false, even when the value is unchanged.
        ms = Range2F.clampInt(roundMs(ms), minDurationMs, maxDurationMs);
        durationMs = ms;
        invalidate();

        if (listener != null) {
            listener.onDurationChanged(durationMs, false);
        }
    }

    /**
     * Negative values and values above the current maximum clear the marker. Other values are
     * ceiled to whole seconds, e.g. 61234 becomes 62000, and the range check runs before the
     * ceiling is taken.
     */
    public void setMusicDurationMs(int musicDurationMs) {
        if(musicDurationMs < 0 || musicDurationMs > maxDurationMs) {
            musicDurationMs = 0;
        }


        final double ceiledDurationSec = Math.ceil(musicDurationMs / 1000f);
        this.musicDurationMs = (int) (ceiledDurationSec * 1000);
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setPaywallDurationMs(long paywallDurationMs) {
        this.paywallDurationMs = paywallDurationMs;
        invalidate();
    }

    public void setRoundingType(RoundingType roundingType) {
        this.roundingType = roundingType;
        invalidate();
    }
}
