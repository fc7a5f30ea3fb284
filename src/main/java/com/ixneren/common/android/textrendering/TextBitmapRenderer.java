/*
 * Draws a TextSpec's text into an ARGB bitmap, choosing the largest text size that fits the target
 * width and height. renderBitmap splits the text on newlines and looks up the typeface in
 * FontCatalog. fitImageAttributes then binary-searches the size through fitTextSize and
 * measureBlock; for speech bubbles it also tries rewrapping a single line into two to five lines.
 * Each line is drawn with a fill, an optional stroke and, when maxLetters cuts the text short, a
 * cursor mark, and the bubble then wraps the result.
 */
package com.ixneren.common.android.textrendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixneren.common.Pair;
import com.ixneren.common.android.Log;
import com.ixneren.common.math.MathF;

public class TextBitmapRenderer {
    private static final String logTag = "TextBitmapRenderer";

    private TextSpec spec;

    public TextBitmapRenderer(TextSpec spec) {
        this.spec = spec;
    }

    private static class Dimensions {
        float width;
        float height;

        public Dimensions(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    private static class ImageAttributes {
        Dimensions dimensions;
        float textSize;
        String[] lines;

        public ImageAttributes(Dimensions dimensions, float textSize,
                String[] lines) {
            this.dimensions = dimensions;
            this.textSize = textSize;
            this.lines = lines;
        }
    }

    /**
     * Returns null when there are fewer words than lines, or when a break finds no space within
     * nine characters. At each distance the left side is tried before the right, and a break must
     * lie after the previous one. Example: splitting "hello big world" into 2 lines gives
     * charsPerLine 7; positions 7, 6 and 8 are letters, so the break lands on the space at 5,
     * giving "hello" and " big world", and later trims drop the leading space.
     */
    private static String[] splitTextIntoLines(String text, String[] words,
            int lines) {
        if (words.length < lines) {
            return null;
        }

        String[] result = new String[lines];

        int currentPosition = 0;
        int charsPerLine = text.length() / lines;
        int i = 0;
        for (; i < (lines - 1); i++) {
            int desiredPos = (i + 1) * charsPerLine;

            // look for a space near the desired split position
            boolean posFound = false;
            for (int neighborhood = 0; neighborhood < 10 && !posFound; neighborhood++) {
                if (desiredPos - neighborhood > currentPosition
                        && text.charAt(desiredPos - neighborhood) == ' ') {
                    posFound = true;
                    desiredPos = desiredPos - neighborhood;
                } else if (desiredPos + neighborhood < text.length()
                        && desiredPos + neighborhood > currentPosition
                        && text.charAt(desiredPos + neighborhood) == ' ') {
                    posFound = true;
                    desiredPos = desiredPos + neighborhood;
                }
            }

            if (!posFound) {
                return null;
            }

            result[i] = text.substring(currentPosition, desiredPos);

            currentPosition = desiredPos;
        }
        result[lines - 1] = text.substring(currentPosition);

        return result;
    }

    /**
     * Probes sizes from 2 to 250, truncated to whole pixels, until the interval is at most 0.5,
     * which takes about nine probes. A size fits when the block is narrower than the width minus
     * both margins and, if maxPixelHeight is positive, shorter than it. Only fitting probes raise
     * minSize, so it stays 2 when no probe fits.
     */
    private static ImageAttributes fitTextSize(Paint transparentFont, int maxPixelWidth,
            final int maxPixelHeight, int margin, String[] lines) {
        Paint p = new Paint(transparentFont);

        Dimensions dims = null;
        float minSize = 2;
        float maxSize = 250;
        // binary search for the largest text size that still fits
        while (maxSize - minSize > 0.5f) {
            float size = (maxSize + minSize) / 2.0f;
            p.setTextSize((int) size);
            dims = measureBlock(p, lines);

            if (dims.width >= maxPixelWidth - margin - margin) {
                maxSize = size;
            } else if (maxPixelHeight > 0
                    && dims.height >= maxPixelHeight) {
                maxSize = size;
            } else {
                minSize = size;
            }
        }

        // dims are measured at the returned minSize, the size used for drawing.
        p.setTextSize(minSize);
        dims = measureBlock(p, lines);
        return new ImageAttributes(dims, minSize, lines);
    }

    /**
     * A rewrap replaces the best result only when its text size is strictly larger, so ties keep
     * fewer lines. An exception keeps whichever result was best before it.
     */
    private static ImageAttributes fitImageAttributes(Paint transparentFont,
            int maxPixelWidth, final int maxPixelHeight, int margin,
            String[] lines, boolean isAdaptiveSize) {

        ImageAttributes result = fitTextSize(transparentFont,
                maxPixelWidth, maxPixelHeight, margin, lines);

        if (isAdaptiveSize) {

            try {
                if (lines.length == 1) {

                    String[] words = lines[0].split(" ");
                    int maxLines = 5;
                    if (words.length > 1) {
                        for (int i = 2; i < maxLines + 1; i++) {
                            String[] moreLines = splitTextIntoLines(lines[0],
                                    words, i);
                            if (moreLines != null) {
                                ImageAttributes improved = fitTextSize(
                                        transparentFont, maxPixelWidth,
                                        maxPixelHeight, margin, moreLines);

                                if (improved.textSize > result.textSize) {
                                    result = improved;
                                }
                            }
                        }

                    }

                }
            } catch (Exception e) {
                Log.logWarningWithThrowable(logTag, "Something went wrong here, back to defualt.", e);
            }

        }
        return result;
    }

    /**
     * Example: an ascent of -40 and a descent of 10 give a line height of 50 and a gap of 9, so
     * three lines measure 3 × 59 − 9 = 168.
     */
    private static Dimensions measureBlock(Paint font, String[] lines) {
        float height = 0;
        float width = 0;
        float lineHeight = getLineHeight(font);
        float baseline = getBaselineOffset(font);

        for (String line : lines) {
            String trimmedLine = line.trim();
            float w = font.measureText(trimmedLine);
            if (w > width) {
                width = w;
            }
            height += lineHeight + baseline;
        }
        return new Dimensions(width, height - baseline);
    }

    private static float getLineHeight(Paint font) {
        return Math.abs(font.ascent()) + Math.abs(font.descent());
    }

    private static float getBaselineOffset(Paint font) {
        return font.descent() * 0.9f;
    }

    public Bitmap renderBitmap(int maxPixelWidth, int maxPixelHeight,
            int maxLetters) {

        if (spec.getText() == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Typeface tf = FontCatalog.getInstance().getTypeface(spec.getFontName(),
                spec.getFontModifier());
        String[] lines = spec.getText().trim().split("\n");

        Paint transparentFont = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentFont.setTypeface(tf);
        transparentFont.setStyle(Paint.Style.FILL);

        int margin = spec.getPadding();
        int maxWidth = maxPixelWidth;
        int maxHeight = maxPixelHeight;
        TextBubbles.TextBubble bubble = null;

        // A nonzero bubble id swaps both limits for the bubble's scaled size, drops the padding
        // and enables rewrapping.
        if (spec.getBubbleId() != 0) {
            TextBubbles bubbles = new TextBubbles();
            bubble = bubbles.getBubble(spec.getBubbleId());
            Pair<Integer, Integer> dims = bubble.getScaledSize(maxWidth);
            maxWidth = dims.getFirst();
            maxHeight = dims.getSecond();
            margin = 0;
        }

        ImageAttributes imAttr = fitImageAttributes(transparentFont, maxWidth, maxHeight,
                margin, lines, bubble != null);
        lines = imAttr.lines;
        Dimensions dims = imAttr.dimensions;

        transparentFont.setTextSize(imAttr.textSize);
        float strokeRadius = (imAttr.textSize * spec.getRelativeStrokeWidth());

        float tightFrameEdgeSize = imAttr.textSize * 0.04f;

        boolean renderStroke = spec.getRelativeStrokeWidth() > 0;

        // A height of zero or less, as renderBitmapWithWidth passes when there is no bubble, makes
        // the bitmap exactly as tall as the text block; both sides are then clamped to at least 1.
        if (maxHeight <= 0) {
            maxHeight = (int) dims.height;
        }
        maxHeight = MathF.maxInt(maxHeight, 1);

        maxWidth = MathF.maxInt(maxWidth, 1);
        Bitmap b = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        if (b == null) {
            return null;
        }
        Canvas c = new Canvas(b);
        // The first baseline sits one ascent below the top. yPadding then centers the block, whose
        // height uses the same formula as measureBlock, and stays 0 when the block is taller than
        // the bitmap.
        float yOffset = -transparentFont.ascent();

        float lineHeight = getLineHeight(transparentFont) + getBaselineOffset(transparentFont);
        
        float renderedHeight = lines.length * lineHeight  - getBaselineOffset(transparentFont);
        
        float yPadding = Math.max(0, (maxHeight - renderedHeight)) / 2.0f;
        
        yOffset += yPadding;

        // a negative maxLetters renders the whole text
        int remainingLetters = maxLetters < 0 ? spec.getText().length() + 1 : maxLetters;

        // Each line uses up its length plus 1 from remainingLetters. Example: maxLetters 7 with
        // "hello" and "world" draws all of "hello", leaving 1, then "w" with a cursor, leaving -1,
        // so any later lines are blank. A budget equal to the line length also counts as partial
        // and draws a cursor. A negative maxLetters gives text length + 1, so no line is cut.
        for (String line : lines) {
            boolean partialText = false;
            String trimmedLine = line.trim();
            if (remainingLetters < 0) {
                trimmedLine = "";
            } else if (remainingLetters <= trimmedLine.length()) {
                // we have stuff to write, but not all of it
                partialText = true;
                trimmedLine = trimmedLine.substring(0, remainingLetters);
            }

            float relativeXOffset = margin;
            int textAlign = spec.getTextAlign();
            // Positions are measured on the full trimmed line, not the visible prefix, so
            // partially shown text starts where the finished line will end up.
            switch (textAlign) {
                case 1:
                    relativeXOffset = (maxWidth - transparentFont
                            .measureText(line.trim())) / 2;
                    break;
                case 2:
                    relativeXOffset = maxWidth
                            - transparentFont.measureText(line.trim())
                            - margin;
                    break;
            }

            // Render the fill first and then the stroke on top
            
            if (trimmedLine.length() > 0) {
                // The Paint is reset for every line because the stroke and cursor passes leave it
                // in stroke mode with another color.
                transparentFont.setColor(spec.getTextColor());
                transparentFont.setStrokeWidth(0);
                transparentFont.setStyle(Paint.Style.FILL);
                c.drawText(trimmedLine, relativeXOffset, yOffset,
                        transparentFont);
            }
            
            // The stroke is drawn after the fill at the same spot, so it covers the glyph edges;
            // its width scales with the text size.
            if (renderStroke && trimmedLine.length() > 0) {
                transparentFont.setStyle(Paint.Style.STROKE);
                transparentFont.setStrokeWidth(strokeRadius);
                transparentFont.setColor(spec.getStrokeColor());
                c.drawText(trimmedLine, relativeXOffset, yOffset,
                        transparentFont);
            }
            
            if (partialText) {
                // draw a cursor after the partially written text
                transparentFont.setStyle(Paint.Style.STROKE);
                transparentFont.setStrokeWidth(tightFrameEdgeSize);
                // adding alpha
                transparentFont.setColor(spec.getTextColor()
                        | 0xff000000);
                float r = tightFrameEdgeSize;
                float charEnd = transparentFont.measureText(trimmedLine) + 3 * r
                        + relativeXOffset;
                c.drawLine(charEnd, yOffset - imAttr.textSize, charEnd, yOffset, transparentFont);
            }

            yOffset += lineHeight;
            remainingLetters = remainingLetters - trimmedLine.length() - 1;
        }

        if (bubble != null) {
           // The bubble receives the caller's original width, not the clamped bitmap width.
           b = bubble.render(maxPixelWidth, b, spec.getBubbleColor(), spec.getBubbleStrokeColor(), spec.getBubbleWidthFactor(), spec.isBubbleMirror());
        
		}
        return b;
    }
    
    public Bitmap renderBitmapWithWidth(Context context, int width) {
    	// A height of -1 sizes the bitmap to the text, and a maxLetters of -1 draws every letter.
    	return renderBitmap(width, -1, -1);
    }
}
